/*
 * Intercepts uncaught exceptions, writes a crash report to a cache file, and keeps the app running
 * while installed. The first getInstance call creates the singleton, which replaces the
 * process-wide default handler and keeps the previous one as a fallback. install posts a runnable
 * that re-enters Looper.loop() inside a try on the main thread, so main-thread exceptions reach
 * handleUncaughtException instead of ending the thread; uninstall leaves that nested loop by
 * posting a runnable that throws UninstallException. Reports are written on a background thread,
 * and getUncaughtException reads the latest one back. install should come first, because the
 * report and the cache path use the context it captures.
 */
package com.privotix.unityplugin;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class ExceptionHandler 
{
	/**
	 * Called on the background save thread after a report has been written, and only while
	 * installed.
	 */
	public interface HandleCallback 
	{
		void onNotify();
	}
	
	private static final String TAG = "ExceptionHandler";
	
	/**
	 * volatile so the double-checked lock in getInstance never publishes a partly constructed
	 * instance.
	 */
	private static volatile ExceptionHandler mInstance = null;
		
	private boolean mDebug = false;
    /**
     * The handler in place before this class took over; defaultHandleUncaughtException passes
     * exceptions back to it.
     */
    private Thread.UncaughtExceptionHandler mDefaultUncaughtExceptionHandler = null;
	
	private HandleCallback mHandleCallback = null;

    /**
     * Switched on for good by getUncaughtException; once true, crashes are saved even while not
     * installed and then passed to the previous handler.
     */
    private boolean mIsReportEnabled = false;
    private boolean mIsInstalled = false;
	/**
	 * Captured by the first install and used in logs and the report; mContext also serves package,
	 * memory and cache-directory lookups.
	 */
	private int mPid = 0;
	private Thread mThread = null;
	private Context mContext = null;

	/**
	 * Runs once per process through getInstance, so the default handler is replaced at first
	 * access rather than at install. The null check always passes here because the field starts
	 * null.
	 */
	private ExceptionHandler() 
	{		
		if (mDefaultUncaughtExceptionHandler == null)
		{
			mDefaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() 
			{
				@Override
				public void uncaughtException(Thread thread, Throwable throwable) 
				{
					// Before install, mThread is null and this log throws; the empty catch keeps
					// that from skipping the handling below.
					try
					{
						Log.e(TAG, "Error, pid: " + mPid + ", thread: " + mThread.toString() + ", tid: "
							+ mThread.getId() + ", context: " + mContext + ", catch thread: " + thread.toString());
					}catch(Throwable th)
					{
					}
					
					handleUncaughtException(thread, throwable);
				}
			});
		}
	}

	public static ExceptionHandler getInstance() 
	{
		if (mInstance == null)
		{
			synchronized (ExceptionHandler.class) 
			{
				if (mInstance == null)
				{
					mInstance = new ExceptionHandler();
				}
			}
		}
		
		return mInstance;
	}
	
	public void setDebug(boolean debug)
	{
	    if (debug)
	    {
	        Log.d(TAG, "setDebug: true, pid: " + android.os.Process.myPid() + ", thread: " + Thread.currentThread().toString()
	            + ", tid: " + Thread.currentThread().getId());
	    }
	    
	    mDebug = debug;
	}
		
	public void setCallback(HandleCallback callback)
	{
		mHandleCallback = callback;
	}
	
	/**
	 * Repeated calls only log; pid, thread and context keep the values from the first call.
	 */
	public void install(Context context) 
	{
		if (mIsInstalled)
		{
            if (mDebug)
            {
                Log.w(TAG, "install, pid: " + mPid + ", thread: " + mThread.toString() + ", tid: "
                    + mThread.getId() + ", context: " + mContext + ", is installed");
            }
		}
		else
		{
            mPid = android.os.Process.myPid();
            mThread = Thread.currentThread();
            mContext = context;
            
    		Handler kHandler = new Handler(Looper.getMainLooper());			
    		// The runnable executes as an ordinary main-thread message and calls Looper.loop()
    		// from inside it, so all later messages are dispatched by this nested loop and its
    		// exceptions land in the catch below.
    		kHandler.post(new Runnable() 
    		{
    			@Override
    			public void run() 
    			{                
    				// After each caught exception the loop is entered again, so the main thread
    				// keeps dispatching messages. Only UninstallException exits, returning control
    				// to the outer loop that ran this runnable.
    				while (true) 
    				{
	                    try
	                    {
    				    	Looper.loop();
	                    } catch (Throwable throwable)
	                    {
	                        try 
	                        {
		                        // Thrown by the runnable that uninstall posts; returning here
		                        // leaves the nested loop without any report.
		                        if (throwable instanceof UninstallException) 
		                        {
		                        	if (mDebug)
		                        	{
		                        		Log.w(TAG, "Warning, pid: " + mPid + ", thread: " + mThread.toString() + ", tid: "
		        							+ mThread.getId() + ", context: " + mContext + ", get UninstallException");
		                        	}
		                        	
		                            return;
		                        }
							} catch (Throwable th)
							{
								try
								{
									Log.e(TAG, "Error, pid: " + mPid + ", thread: " + mThread.toString() + ", tid: "
										+ mThread.getId() + ", context: " + mContext + ", throwable instanceof UninstallException" +
										" Throwable: " + th.toString());
								}catch(Throwable throwable2)
								{
								}
							}
	                        
	                        try
	                        {
	                            Log.e(TAG, "Error, pid: " + mPid + ", thread: " + mThread.toString() + ", tid: "
	                                + mThread.getId() + ", context: " + mContext + ", catch main looper thread: "
	                                + Looper.getMainLooper().getThread().toString() + ", tid: "
	                                + Looper.getMainLooper().getThread().getId());
	                        }catch(Throwable th)
	                        {
	                        }
	                        
	                        // Reported against the main looper's thread, which is the thread that
	                        // threw.
	                        handleUncaughtException(Looper.getMainLooper().getThread(), throwable);
	                    }
    				}
    			}
    		});// warning: must exist endless block in mainThread
    		
    		// Set right after posting, before the main thread has run the runnable, so
    		// handleUncaughtException treats the handler as installed at once.
    		mIsInstalled = true;
            
            if (mDebug)
            {
                Log.d(TAG, "install, pid: " + mPid + ", thread: " + mThread.toString() + ", tid: " + mThread.getId()
                    + ", context: " + mContext + ", default uncaught exception handler: " + mDefaultUncaughtExceptionHandler);
            }
		}
	}

	public void uninstall() 
	{
		if (!mIsInstalled) 
        {
            if (mDebug)
            {
                Log.w(TAG, "uninstall, pid: " + android.os.Process.myPid() + ", thread: "
                    + Thread.currentThread().toString() + ", tid: " + Thread.currentThread().getId() + ", not installed");
            }
        }
		else
		{
        	// Cleared before the throwing runnable runs, so an exception the nested loop catches
        	// in that gap is treated as uninstalled: saved and passed on if reporting is enabled,
        	// otherwise passed on directly.
        	mIsInstalled = false;
        	
            if (mDebug)
            {
                Log.d(TAG, "uninstall, pid: " + mPid + ", thread: " + mThread.toString() + ", tid: " + mThread.getId()
                    + ", context: " + mContext);
            }
            
        	Handler kHandler = new Handler(Looper.getMainLooper());			
        	kHandler.post(new Runnable() 
        	{
        		@Override
        		public void run()
        		{                
        		    // force exit block in mainThread
        		    throw new UninstallException("UninstallException");
        		}
        	});
		}
	}
	
	/**
	 * Reading the report also turns on reporting for later crashes. Each line is followed by "\n",
	 * so a two-line file returns both lines, each newline-terminated. Returns "" when the file is
	 * absent or cannot be read. With isDelete the file is removed after reading, so the same
	 * report is not returned twice.
	 */
	public String getUncaughtException(boolean isDelete)
	{
	    mIsReportEnabled = true;
	    String ret = "";
	    
	    FileInputStream exceptionFileInputStream = null;
	    
	    try
        {
            File file = new File(Utile.GetCacheDir(mContext, "ML-Logcats"), "ML-UncaughtException.temp");
                        
            if (file.exists())
            {
                StringBuilder sb = new StringBuilder();
                               
                exceptionFileInputStream = new FileInputStream(file);
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(exceptionFileInputStream));
                
                String line;
                while ((line = bufferedReader.readLine()) != null)
                {
                    sb.append(line);
                    sb.append("\n");
                }
                
                ret = sb.toString();
                
                try 
                {
                    bufferedReader.close();
                } catch (Throwable th) 
                {
                    if (Utile.isDebug())
                    {
                        Utile.LogWarn(TAG, "getUncaughtException, close BufferedReader Throwable: " + th.toString());
                    }
                }
                
                try 
                {
                    if (isDelete)
                    {
                        if (!file.delete())
                        {
                            if (Utile.isDebug())
                            {
                                Utile.LogWarn(TAG, "getUncaughtException, can't delete");
                            }
                        }
                    }
                } catch (Throwable th) 
                {
                    if (Utile.isDebug())
                    {
                        Utile.LogWarn(TAG, "getUncaughtException, delete Throwable: " + th.toString());
                    }
                }
            } else
            {
                if (Utile.isDebug())
                {
                    Utile.LogDebug(TAG, "getUncaughtException, no exception file at path: " + file.getAbsolutePath());
                }
            }
        } catch(Throwable th)
        {
            if (Utile.isDebug())
            {
                Utile.LogWarn(TAG, "getUncaughtException, read Throwable: " + th.toString());
            }
        }
	    
        // Closing here as well as through bufferedReader releases the stream even when reading
        // threw before that close.
        if (exceptionFileInputStream != null)
        {
            try 
            {
                exceptionFileInputStream.close();
            } catch (Throwable th) 
            {
                if (Utile.isDebug())
                {
                    Utile.LogWarn(TAG, "getUncaughtException, close FileInputStream Throwable: " + th.toString());
                }
            }
        }
        
        if (ret == null)
        {
            ret = "";
        }
        
        
        if (Utile.isDebug())
        {
            Utile.LogDebug(TAG, "getUncaughtException, is report enabled: " + mIsReportEnabled + ", is installed: "
                + mIsInstalled + "\n" + ret);
        }
        
	    return ret;
	}

	/**
	 * There are three outcomes. When installed, the exception is saved and the callback runs, and
	 * the exception is never passed on. When only reporting is enabled, it is saved and then given
	 * to the default handler. Otherwise it goes straight to the default handler. Saving runs on
	 * its own thread, so this method returns as soon as that thread starts.
	 */
	private void handleUncaughtException(final Thread thread, final Throwable throwable)
	{
	    if (mIsInstalled || mIsReportEnabled)
	    {
	        if (mDebug)
	        {
	            try
	            {
                    String info = "Catch Exception, thread: " + thread.toString() + ", stackTrace: "
                            + Utile.getStackTrace(throwable);
                    Utile.toastMakeText(mContext, info);
                }catch(Throwable th)
                {
                }
	        }

	        try
	        {
	            Thread saveThread = new Thread(new Runnable() 
	            {
                    @Override
                    public void run() 
                    {
                        try
                        {
                            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                        } catch (Throwable th)
                        {
                            if (mDebug)
                            {
                                Log.w(TAG, "handleUncaughtException, setThreadPriority Throwable: " + th.toString());
                            }
                        }
                        
                        try
                        {
                            saveException(thread, throwable);
                        } catch (Throwable th) 
                        {
                            if (mDebug)
                            {
                                Log.e(TAG, "handleUncaughtException, saveException Throwable: " + th.toString());
                            }
                        }
                        
                        // Checked after saving, so an uninstall that happens during the save sends
                        // this exception to the default handler instead of the callback.
                        if (mIsInstalled)
                        {
                            if (mHandleCallback != null)
                            {
                                mHandleCallback.onNotify();
                            }
                        }
                        else
                        {
                            defaultHandleUncaughtException(thread, throwable);
                        }
                    }
                }, "ExceptionHandler-saveException");
                
                saveThread.start();
	            
            } catch (Throwable th)
            {
                if (mDebug)
                {
                    Log.e(TAG, "handleUncaughtException, saveThread Throwable: " + th.toString());
                }
            }
	    }
		else
		{
			defaultHandleUncaughtException(thread, throwable);
		}
	}

    /**
     * Passes the exception to the handler captured at construction; when there was none, it is
     * only logged in debug mode.
     */
    private void defaultHandleUncaughtException(Thread thread, Throwable throwable)
    {
        if (mDebug)
		{
            Log.d(TAG, "defaultHandleUncaughtException, is report enabled: " + mIsReportEnabled
                + ", is installed: " + mIsInstalled + ", pid: " + android.os.Process.myPid() + ", thread: "
                + thread.toString() + ", tid: " + thread.getId() + ", stackTrace: " + Utile.getStackTrace(throwable));
		}
        
        try 
        {
            if (mDefaultUncaughtExceptionHandler != null)
            {
                mDefaultUncaughtExceptionHandler.uncaughtException(thread, throwable);
            }
        } catch (Throwable th) 
        {
            if (mDebug)
            {
                Log.e(TAG, "handleUncaughtException, Throwable: " + th.toString());
            }
        }
    }
	
	/**
	 * Builds a plain-text report and overwrites the single file "ML-UncaughtException.temp", so
	 * only the most recent crash is kept.
	 */
	private void saveException(Thread thread, Throwable throwable)
	{
        long totalBeginTime = System.currentTimeMillis();
	    long beginTime = System.currentTimeMillis();
	    long elapsedTime = 0;
        FileOutputStream exceptionFileOutputStream = null;
        String exceptionInfo = "";
        String stackTrace = "";        
        StringBuilder sb = new StringBuilder();
        
        try 
        {
            // Each optional section has its own try, so a failure drops only that section rather
            // than the whole report.
            sb.append("Device model: ");
            sb.append(android.os.Build.BRAND);
            sb.append(", ");
            sb.append(android.os.Build.MANUFACTURER);
            sb.append(", ");
            sb.append(android.os.Build.MODEL);
            sb.append(", ");
            sb.append(android.os.Build.ID);
        } catch (Throwable th) 
        {
        }        
        
        try 
        {
            sb.append("\n");
            sb.append("Device fingerprint: ");
            sb.append(android.os.Build.FINGERPRINT);
        } catch (Throwable th) 
        {
        }
        
        sb.append("\n");
        sb.append("Android OS: ");
        sb.append(android.os.Build.VERSION.RELEASE);
        sb.append(", API: ");
        sb.append(android.os.Build.VERSION.SDK_INT);
        
        try 
        {
            PackageManager packageManager = mContext.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(mContext.getPackageName(), 0);
            String apkVersionName = packageInfo.versionName;
            int apkVersionCode = packageInfo.versionCode;
            // A version name "1.2" with code 12 is written as "1.2(12)".
            String apkVersion = apkVersionName + "(" + apkVersionCode + ")";
            
            sb.append("\n");
            sb.append("Apk version: ");
            sb.append(apkVersion);
        } catch (Throwable th) 
        {
        }
        
        try 
        {
            // "S" prints milliseconds without padding, so 7 ms appears as ":7".
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:S z");
            Date date = new Date();
            String dateString = simpleDateFormat.format(date);
            
            sb.append("\n");
            sb.append("Date: ");
            sb.append(dateString);
        } catch (Throwable th) 
        {
        }
               
        // Covers only the device, OS, package and date steps.
        elapsedTime = System.currentTimeMillis() - beginTime;
        sb.append("\n");
        sb.append("basic info elapsedTime: ");
        sb.append(elapsedTime);
        sb.append(" ms");
        
        try
        {
            // The memory dump time appears only in the total, because beginTime restarts right
            // after this block.
            ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            
            Utile.DumpDeviceMemoryInfo(activityManager, sb);
            Utile.DumpRuntimeMemoryInfo(activityManager, sb);
            Utile.DumpProcessMemoryInfo(mContext, activityManager, sb);
        } catch (Throwable th) 
        {
        }
        
        // get exception info
        beginTime = System.currentTimeMillis();
        sb.append("\n");
        sb.append("installed: ");
        sb.append(mIsInstalled);
        sb.append(", report enabled: ");
        sb.append(mIsReportEnabled);
        sb.append("\n");
        sb.append("caught by pid: ");
        sb.append(mPid);
        
        if (mThread != null)
        {
            sb.append(", thread: ");
            sb.append(mThread.toString());
            sb.append(", tid: ");
            sb.append(mThread.getId());
        }
        
        if (mContext != null)
        {
            sb.append(", context: ");
            sb.append(mContext.toString());
        }
        
        if (mDefaultUncaughtExceptionHandler != null)
        {
            sb.append(", thread default uncaught exception handler: ");
            sb.append(mDefaultUncaughtExceptionHandler.toString());
        }
        
        sb.append("\n");
        sb.append("exception at thread: ");
        sb.append(thread.toString());
        sb.append(", tid: ");
        sb.append(thread.getId());
        stackTrace = Utile.getStackTrace(throwable);
        
        elapsedTime = System.currentTimeMillis() - beginTime;
        sb.append("\n");
        sb.append("stack trace info elapsedTime: ");
        sb.append(elapsedTime);
        sb.append(" ms");
        
        elapsedTime = System.currentTimeMillis() - totalBeginTime;
        sb.append("\n");
        sb.append("total elapsedTime: ");
        sb.append(elapsedTime);
        sb.append(" ms");
        
        sb.append("\n");
        sb.append("stackTrace: ");
        sb.append(stackTrace);        
        
        exceptionInfo = sb.toString();
        
        if (mDebug)
        {
            Log.e(TAG, "saveException: \n" + exceptionInfo);
        }
        
        try
        {
            // mkdir creates only the last path segment, so this depends on the directory's parent
            // already existing.
            File fileDir = new File(Utile.GetCacheDir(mContext, "ML-Logcats"));
            
            try
            {
                if (!fileDir.exists())
                {
                    fileDir.mkdir();
                }
            } catch (Throwable th) 
            {
                if (Utile.isDebug())
                {
                    Utile.LogWarn(TAG, "saveException, mkdir Throwable: " + th.toString());
                }
            }
                        
            // Opened without append, replacing any earlier report.
            exceptionFileOutputStream = new FileOutputStream(new File(fileDir, "ML-UncaughtException.temp"));
            exceptionFileOutputStream.write(exceptionInfo.getBytes());
            exceptionFileOutputStream.flush();
            
        } catch (Throwable th)
        {
            if (Utile.isDebug())
            {
                Utile.LogWarn(TAG, "saveException, write Throwable: " + th.toString());
            }
        }
        
        // Closed outside the write try so that a failed write still releases the stream.
        if (exceptionFileOutputStream != null)
        {
            try 
            {
                exceptionFileOutputStream.close();
            } catch (Throwable th) 
            {
                if (Utile.isDebug())
                {
                    Utile.LogWarn(TAG, "saveException, close Throwable: " + th.toString());
                }
            }
        }
	}
}
