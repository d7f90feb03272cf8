/*
 * Watches the device's image media store and decides whether the newest image is a screenshot
 * taken since listening began. startListen registers a MediaContentObserver on the internal and
 * the external image URIs, both delivering on the main looper. A change re-enters
 * onMediaContentChanged, which queries the newest row and reports success or the error text to the
 * MediaContentChangedCallback. handleMediaRowData then filters that row through checkScreenShot
 * (age and path keywords) and checkCallback (recently reported paths) before onScreenshot stores
 * the path and calls the ScreenshotCallback. One instance per process holds this state, and the
 * keyword list is static, so every caller shares it.
 */
package com.privotix.unityplugin;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ScreenshotListener
{
	/**
	 * Static and filled once by the first constructor call, then edited by addKeyword and
	 * removeKeyword. Entries are matched as substrings of the lower-cased file path, so an entry
	 * holding upper-case letters never matches.
	 */
	private static List<String> mKeywords = null;
	
	public interface ScreenshotCallback
	{
        /**
         * Receives the DATA path of a row that passed both the screenshot check and the duplicate
         * check.
         */
        void onNotify(final String filePath);
    }
	
	public interface MediaContentChangedCallback
	{
        /**
         * Receives an empty string after the newest row was read, or the Throwable's text when the
         * query threw; it is not called when the cursor is null or empty.
         */
        void onNotify(final String errorMsg);
    }
		
    private static ScreenshotListener mInstance = null;
    private static final String TAG = "ScreenshotListener";
    
    /**
     * Column set for releases before Jelly Bean; the query reads only DATA and DATE_TAKEN from
     * either set.
     */
    private static final String[] MEDIA_PROJECTIONS = 
    {
    	Media.DATA,
    	Media.DATE_TAKEN
    };
    
    /**
     * Used from Jelly Bean on, and on every Android 11 or later query, adding WIDTH and HEIGHT to
     * the two columns the code reads.
     */
    private static final String[] MEDIA_PROJECTIONS_API_16 = 
    {
    	Media.DATA,
    	Media.DATE_TAKEN,
        Media.WIDTH,
        Media.HEIGHT
    };

    /**
     * Paths already passed to the ScreenshotCallback, oldest first, capped by checkCallback so
     * repeated change notifications for the same file report it once.
     */
    private final List<String> mHasCallbackPaths = new ArrayList<String>();

    private boolean mDebug = false;    
    private Context mContext = null;
    private MediaContentChangedCallback mMediaContentChangedCallback = null;
    private ScreenshotCallback mScreenshotCallback = null;
    /**
     * URI of the last change handled; it stays set only when the query did not reach
     * handleMediaRowData, which lets redo retry that same change.
     */
    private Uri mContentUri = null;
    private String mFilePath = "";
    private boolean mIsListened = false;    
    /**
     * Wall-clock millis at which registration succeeded, or 0 while not listening; rows whose
     * DATE_TAKEN is earlier are ignored.
     */
    private long mStartListenTime = 0;
    /**
     * Both observers deliver onChange through this main-looper handler, so the query and both
     * callbacks run on the UI thread.
     */
    private final Handler mUIHandler = new Handler(Looper.getMainLooper());
    private MediaContentObserver mInternalObserver = null;
    private MediaContentObserver mExternalObserver = null;
    /**
     * Adapter shared by both observers that routes a change to the Uri overload of
     * onMediaContentChanged; created once and kept until stopListen clears it.
     */
    private MediaContentObserver.ChangedCallback onMediaContentChangedCallback = null;
    
    /**
     * Private, so getInstance is the only way to get an instance; the default keywords are added
     * only if the static list does not exist yet.
     */
    private ScreenshotListener()
    {
    	if (mKeywords == null)
    	{
    		mKeywords = new ArrayList<String>();
    		
    		String[] keywordArray = 
    		{
    			"screenshot",			
    			"screen shot",
    			"screen-shot",
    			"screen_shot",
    			
    			"screencapture",
    			"screen capture",
    			"screen-capture",			
    			"screen_capture",

    			"screencap",
    			"screen cap",
    			"screen-cap",
    			"screen_cap",
    			
    			"截屏"
    		};
    		
    		mKeywords.addAll(Arrays.asList(keywordArray));
    	}
    }
    
    /**
     * Lazily creates the single instance with a double check, so the lock is taken only while the
     * instance is still null.
     */
    public static ScreenshotListener getInstance()
    {
    	if (mInstance == null)
    	{
			synchronized (ScreenshotListener.class)
			{
				if (mInstance == null)
				{
					mInstance = new ScreenshotListener();
				}
			}
		}
    	
    	return mInstance;
    }
    
    public void setDebug(boolean debug)
    {
    	this.mDebug = debug;
    }
    
    /**
     * Null or empty keywords are ignored; duplicates are kept, since the list is not searched
     * before the add.
     */
    public void addKeyword(String keyword)
    {
    	if (keyword == null || keyword.isEmpty())
    	{
    		return;
    	}
    	
    	if (mKeywords != null)
    	{
    		mKeywords.add(keyword);
		}
    }

    /**
     * Removes one occurrence by equals; a keyword that was never added leaves the list unchanged.
     */
    public void removeKeyword(String keyword)
    {
    	if (keyword == null || keyword.isEmpty())
    	{
    		return;
    	}
    	
    	if (mKeywords != null)
    	{
    		mKeywords.remove(keyword);
		}
    }
        
    /**
     * Needs a non-null Context. A second call while listening returns at once and keeps the
     * earlier context and callbacks, so stopListen must come first to replace them.
     */
    public void startListen(
    		final Context context, 
    		final MediaContentChangedCallback mediaContentChangedCallback, 
    		final ScreenshotCallback screenshotCallback)
    {
    	if (context == null)
    	{
    		if (ScreenshotListener.getInstance().mDebug)
    		{
    			Utile.LogWarn(TAG, "startListen, context is null");
    		}
    		
    		return;
    	}
    	
    	if (mIsListened)
    	{
    		return;
    	}
    	
    	this.mContext = context;
    	this.mMediaContentChangedCallback = mediaContentChangedCallback;
        this.mScreenshotCallback = screenshotCallback;
        this.mStartListenTime = 0;
    	
		if (onMediaContentChangedCallback == null)
		{
			onMediaContentChangedCallback = new MediaContentObserver.ChangedCallback()
			{
				@Override
				public void onNotify(final Uri contentUri)
				{
					onMediaContentChanged(contentUri);
				}
			};
		}
		
    	// The two registrations are tried separately, so listening counts as started if either
    	// succeeds; a failure is only logged.
    	try
    	{
            this.mInternalObserver = new MediaContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, this.mUIHandler, this.onMediaContentChangedCallback);
            // With notifyForDescendants false, the observer hears only changes to this exact URI
            // or its ancestors.
            this.mContext.getContentResolver().registerContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, false, this.mInternalObserver);
            this.mIsListened = true;
    	}
    	catch (Throwable t)
    	{
    		if (ScreenshotListener.getInstance().mDebug)
    		{
    			Utile.LogError(TAG, "startListen, Throwable: " + t.toString());
    		}
    	}

    	try
    	{
    		this.mExternalObserver = new MediaContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, this.mUIHandler, this.onMediaContentChangedCallback);
            this.mContext.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, this.mExternalObserver);
            this.mIsListened = true;
    	}
    	catch (Throwable t)
    	{
    		if (ScreenshotListener.getInstance().mDebug)
    		{
    			Utile.LogError(TAG, "startListen, Throwable: " + t.toString());
    		}
    	}
    	
    	// Stamped after registration so that an image taken before listening began cannot pass
    	// checkScreenShot.
    	if (this.mIsListened)
    	{
        	this.mStartListenTime = System.currentTimeMillis();
    	}	

    	// Drops any URI left from an earlier session, so redo has nothing to retry until a new
    	// change arrives.
    	this.mContentUri = null;
    }
    
    /**
     * Clears the callbacks and the listening flag, so a notification still queued on the main
     * thread finds mIsListened false and returns before querying. Can be called when not
     * listening; then only the fields are reset.
     */
    public void stopListen()
    {
    	this.mMediaContentChangedCallback = null;
        this.mScreenshotCallback = null;
        this.mStartListenTime = 0;
        this.onMediaContentChangedCallback = null;
    	this.mContentUri = null;

    	if (this.mIsListened)
    	{
    		this.mIsListened = false;
    				
	    	if (this.mInternalObserver != null)
	    	{
	    		try
	    		{
	    			this.mContext.getContentResolver().unregisterContentObserver(this.mInternalObserver);
	    		}
	    		catch (Throwable t)
	    		{
	    			if (ScreenshotListener.getInstance().mDebug)
	    			{
	        			Utile.LogError(TAG, "stopListen, Throwable: " + t.toString());
	    			}
	    		}
	    		
	    		// Each observer reference is dropped even when unregistering it threw.
	    		this.mInternalObserver = null;
	    	}
	    	
	    	if (this.mExternalObserver != null)
	    	{
	    		try
	    		{
	    			this.mContext.getContentResolver().unregisterContentObserver(this.mExternalObserver);
	    		}
	    		catch (Throwable t)
	    		{
	    			if (ScreenshotListener.getInstance().mDebug)
	    			{
	        			Utile.LogError(TAG, "stopListen, Throwable: " + t.toString());
	    			}
	    		}
	    		
	    		this.mExternalObserver = null;
	    	}
    	}

    	// cleared last, the observers above are unregistered through it
    	this.mContext = null;
    }

    public String getFilePath()
    {
    	return this.mFilePath;
    }
    
    /**
     * Re-runs the query for the stored URI; after a completed handling, a fresh start or a stop
     * that URI is null and the call returns without querying.
     */
    public void redo()
    {
    	this.onMediaContentChanged(this.mContentUri);
    }
    
    private void onMediaContentChanged(final Uri contentUri)
    {
    	// Stored before any check so redo can retry this URI if the query below does not complete.
    	this.mContentUri = contentUri;
    	
    	if (!this.mIsListened)
    	{
    		return;
    	}
    	
    	if (contentUri == null)
    	{
    		return;
    	}
    	
    	if (ScreenshotListener.getInstance().mDebug)
    	{
			Utile.LogDebug(TAG, "onMediaContentChanged, contentUri: " + contentUri.toString());
		}
		
        Cursor cursor = null;
        try
        {
        	// Sorted by DATE_ADDED descending and limited to one row, so only the newest row is
        	// read, whichever row actually changed. Android 11 and later reject a "limit" in the sort
        	// order, so there the sort and the limit are passed as query arguments.
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        	{
        		Bundle queryArgs = new Bundle();
        		queryArgs.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, new String[] { Media.DATE_ADDED });
        		queryArgs.putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION, ContentResolver.QUERY_SORT_DIRECTION_DESCENDING);
        		queryArgs.putInt(ContentResolver.QUERY_ARG_LIMIT, 1);
        		cursor = this.mContext.getContentResolver().query(contentUri, MEDIA_PROJECTIONS_API_16, queryArgs, null);
        	}
        	else
        	{
        		cursor = this.mContext.getContentResolver().query(
        				contentUri, 
        				Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ? MEDIA_PROJECTIONS : MEDIA_PROJECTIONS_API_16,
                    null, 
                    null, 
                    Media.DATE_ADDED + " desc limit 1");
        	}
        	
        	// A null cursor or an empty result leaves mContentUri set for redo and calls neither
        	// callback.
        	if (cursor == null)
        	{
        		if (ScreenshotListener.getInstance().mDebug)
        		{
        			Utile.LogWarn(TAG, "onMediaContentChanged, cursor is null");
        		}

        		return;
        	}
            	
        	if (!cursor.moveToFirst())
        	{
        		if (ScreenshotListener.getInstance().mDebug)
        		{
        			Utile.LogWarn(TAG, "onMediaContentChanged, cursor can not moveToFirst");
        		}

        		return;
        	}
        	
            int dataIndex = cursor.getColumnIndex(Media.DATA);
            int dateTakenIndex = cursor.getColumnIndex(Media.DATE_TAKEN);
            
            final String data = cursor.getString(dataIndex);
            final long dateTaken = cursor.getLong(dateTakenIndex);
            
            // The empty string tells the MediaContentChangedCallback the row was read; it is sent
            // before the screenshot checks, so it fires for every readable change, screenshot or
            // not.
            onMediaContentChanged("");
            
            handleMediaRowData(data, dateTaken);
        }
        catch (Throwable t)
        {
    		if (ScreenshotListener.getInstance().mDebug)
    		{
    			Utile.LogError(TAG, "onMediaContentChanged, Throwable: " + t.toString());
    		}
    		
    		// Goes to the String overload, which forwards the error text to the callback; the Uri
    		// overload is not re-entered.
    		onMediaContentChanged(t.toString());
        }
        finally
        {
        	// Closes the cursor on every path, including the early returns above.
        	if (cursor != null)
        	{
        		cursor.close();
        	}
        }
    }
      
	/**
	 * Clears mContentUri on every outcome, including a caught Throwable, so redo will not read
	 * this change again.
	 */
	private void handleMediaRowData(final String data, final long dateTaken)
    {
        try
        {        	
        	if (checkScreenShot(data, dateTaken))
        	{
        		if (ScreenshotListener.getInstance().mDebug)
        		{
        			Utile.LogDebug(TAG, "handleMediaRowData, data: " + data + ", dateTaken: " + dateTaken);
        		}
        		
        		// The path enters the duplicate list only when a ScreenshotCallback is set, since
        		// checkCallback is not reached otherwise.
        		if (mScreenshotCallback != null)
        		{
            		if (!checkCallback(data))
            		{
                		onScreenshot(data);
            		}        			
        		}
        	}
        	else
        	{
        		if (ScreenshotListener.getInstance().mDebug)
        		{
        			Utile.LogWarn(TAG, "handleMediaRowData, data: " + data + ", dateTaken: " + dateTaken + " may not be a sreenshot");
        		}
        	}
        }
        catch (Throwable t)
        {
    		if (ScreenshotListener.getInstance().mDebug)
    		{
    			Utile.LogError(TAG, "handleMediaRowData, Throwable: " + t.toString());
    		}
        }
        
    	this.mContentUri = null;
    }

    /**
     * Rejects rows taken before listening began, more than 10 seconds old by the device clock, or
     * with no path; otherwise the path must contain a keyword. With listening started at 1000 and
     * DATE_TAKEN 5000, a check at 12000 gives an age of 7000 and goes on to the keywords, while
     * one at 16000 gives 11000 and fails.
     */
    private boolean checkScreenShot(final String data, final long dateTaken) 
    {
    	boolean isScreenShot = false;
    	
    	if (dateTaken < this.mStartListenTime ||
    		System.currentTimeMillis() - dateTaken > 10 * 1000 ||
    		data == null || 
    		data.isEmpty()
    	   )
    	{
    		return isScreenShot;
    	}

		// Matched by substring, so ".../Pictures/Screenshots/Screenshot_1.png" lowered contains
		// "screenshot"; the first hit ends the loop.
		final String loweredData = data.toLowerCase();
		for (int i = 0; i < mKeywords.size(); ++i)
		{
			final String keyWord = mKeywords.get(i);
			if (loweredData.contains(keyWord))
			{
				isScreenShot = true;
				break;
			}
		}

		return isScreenShot;
    }
    
    /**
     * Returns true if the path was already reported; otherwise records it and returns false. At 20
     * entries the five oldest are removed before the add, so the size goes 20, 15, 16 and never
     * passes 20.
     */
    private boolean checkCallback(final String imagePath)
    {
        if (this.mHasCallbackPaths.contains(imagePath))
        {
            return true;
        }
        
        if (this.mHasCallbackPaths.size() >= 20)
        {
            for (int i = 0; i < 5; i++)
            {
                this.mHasCallbackPaths.remove(0);
            }
        }
        
        this.mHasCallbackPaths.add(imagePath);
        
        return false;
    }

    /**
     * String overload: it only reaches the MediaContentChangedCallback, unlike the Uri overload,
     * which runs the query.
     */
    private void onMediaContentChanged(final String errorMsg)
    {
    	if (mMediaContentChangedCallback != null)
    	{
    		mMediaContentChangedCallback.onNotify(errorMsg);
		}
    }
    
    private void onScreenshot(final String filePath)
    {
    	// Kept for getFilePath even after stopListen, which does not reset it.
    	this.mFilePath = filePath;
    	
    	if (mScreenshotCallback != null)
    	{
    		mScreenshotCallback.onNotify(filePath);
		}
    }
    
    /**
     * Forwards every onChange with the URI it was created for rather than the changed URI, so each
     * notification queries the whole internal or external image table.
     */
    private static final class MediaContentObserver extends ContentObserver
    {
        private Uri mContentUri = null;
        private ChangedCallback mChangedCallback = null;

        public MediaContentObserver(Uri contentUri, Handler handler, ChangedCallback changedCallback)
        {
            super(handler);

            this.mContentUri = contentUri;
            this.mChangedCallback = changedCallback;
        }

        @Override
        public void onChange(boolean selfChange)
        {
            super.onChange(selfChange);
            
            if (this.mChangedCallback != null)
            {
            	this.mChangedCallback.onNotify(this.mContentUri);
			}
        }
        
        public interface ChangedCallback
    	{
            void onNotify(final Uri contentUri);
        }
    }
}
