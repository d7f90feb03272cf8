/*
 * Uploads one local file at a time to Qiniu storage through the Qiniu Android SDK and reports
 * progress and results to a Unity GameObject. configDeveloperInfo builds the UploadManager,
 * registerCallback sets the GameObject and maps the event names "complete" and "progress" to its
 * method names, and upload checks its parameters and starts the put on the UI thread. isUploading
 * blocks a second upload until the completion handler or a thrown error clears it, and
 * setCancelled drives the SDK's cancellation signal.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.content.Context;

import com.qiniu.android.common.FixedZone;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

import org.json.JSONObject;

public class ShareQiniu
{
	private static final String TAG = "ShareQiniu";

	/**
	 * Must be an Activity, since upload casts it to post the put to the UI thread.
	 */
	private Context mContext = null;

	/**
	 * Polled by the SDK through the UpCancellationSignal in upload; setting it true asks the
	 * running upload to stop.
	 */
	private boolean isCancelled = false;

	/**
	 * Set before the put is posted and cleared in the completion handler or the catch, so upload
	 * calls in between are ignored.
	 */
	private boolean isUploading = false;

	private UploadManager mUploadManager;

	private String mGameObjectName = "";

	/**
	 * Maps the event names "complete" and "progress" to the Unity method names that receive them;
	 * events without an entry are not sent.
	 */
	private HashMap<String, String> mCallbacks = null;
    
	public ShareQiniu(Context context)
	{
		this.mContext = context;
	}
	
	/**
	 * Must be called before upload(). Otherwise mUploadManager is null, the put throws inside the
	 * try, and the upload is reported as "failed". configParams must not be null. A missing or
	 * non-integer value silently keeps its default. The optional "upHost" sets the upload server.
	 */
	public void configDeveloperInfo(HashMap<String, String> configParams)
	{
		int chunkSize = 256 * 1024;
		if (configParams.containsKey("chunkSize"))
		{
			try
			{
				chunkSize = Integer.parseInt(configParams.get("chunkSize"));
			}
			catch(Throwable t)
			{				
			}						
		}
		
		// A value of "524288" parses and is used, while "512K" makes parseInt throw, which the
		// empty catch swallows, leaving 524288.
		int putThreshhold = 512 * 1024;
		if (configParams.containsKey("putThreshhold"))
		{
			try
			{
				putThreshhold = Integer.parseInt(configParams.get("putThreshhold"));
			}
			catch(Throwable t)
			{				
			}			
		}
			
		int connectTimeout = 10;
		if (configParams.containsKey("connectTimeout"))
		{
			try
			{
				connectTimeout = Integer.parseInt(configParams.get("connectTimeout"));
			}
			catch(Throwable t)
			{				
			}						
		}

		int responseTimeout = 60;
		if (configParams.containsKey("responseTimeout"))
		{
			try
			{
				responseTimeout = Integer.parseInt(configParams.get("responseTimeout"));
			}
			catch(Throwable t)
			{				
			}			
		}

		Configuration.Builder builder =  new Configuration.Builder()
		.chunkSize(chunkSize)        // 分片上传时，每片的大小。 默认256K
		.putThreshhold(putThreshhold)   // 启用分片上传阀值。默认512K
		.connectTimeout(connectTimeout)           // 链接超时。默认10秒
		.responseTimeout(responseTimeout);          // 服务器响应超时。默认60秒

		// "upHost" (host or host:port, spoken to over http) replaces the Qiniu zones with this one
		// upload server; without it the SDK finds the zone from the token as before.
		if (configParams.containsKey("upHost"))
		{
			builder.zone(new FixedZone(new String[] { configParams.get("upHost") }));
		}

		// A later call builds a new UploadManager, which the next upload uses.
		Configuration config = builder.build();
		
		// 重用uploadManager。一般地，只需要创建一个uploadManager对象
		mUploadManager = new UploadManager(config);
	}
	
	/**
	 * The map is stored by reference, so later changes the caller makes to it change which events
	 * are sent.
	 */
	public void registerCallback(String gameObjectName, HashMap<String, String> callbacks)
	{
		this.mGameObjectName = gameObjectName;
		this.mCallbacks = callbacks;
	}
	
	/**
	 * upload resets this to false before each new put, so it affects only the upload in progress.
	 */
	public void setCancelled(boolean enable)
	{
		isCancelled = enable;
	}
	
	/**
	 * Needs FilePath, Bucket, Token and Key in uploadParams; a missing or empty one returns with
	 * only a debug log and no message to Unity.
	 */
	public void upload(final HashMap<String, String> uploadParams)
	{
		// Returns silently while an earlier upload has not finished; no message reaches Unity.
		if (isUploading)
		{
			return;
		}
		
		try
		{
			final String filePath = uploadParams.get("FilePath");
			if (filePath == null || filePath.isEmpty())
			{
				if (Utile.isDebug())
				{
					Utile.LogError(TAG, "upload, FilePath is null or empty");
				}
				
				return;
			}
			
			final String bucket = uploadParams.get("Bucket");
			if (bucket == null || bucket.isEmpty())
			{
				if (Utile.isDebug())
				{
					Utile.LogError(TAG, "upload, Bucket is null or empty");
				}

				return;
			}
			
			final String token = uploadParams.get("Token");
			if (token == null || token.isEmpty())
			{
				if (Utile.isDebug())
				{
					Utile.LogError(TAG, "upload, Token is null or empty");
				}

				return;
			}
			
			final String key = uploadParams.get("Key");
			if (key == null || key.isEmpty())
			{
				if (Utile.isDebug())
				{
					Utile.LogError(TAG, "upload, Key is null or empty");
				}

				return;
			}
						
			if (Utile.isDebug())
			{
				// the upload token is a credential and is not written to the log
				Utile.LogDebug(TAG, "upload, bucket: " + bucket + ", token: " + (token != null ? "***" : "null") + ", key: " + key + ", filePath: " + filePath);
			}

			// Clearing the flag first keeps a cancel from the previous upload from stopping this
			// one.
			this.setCancelled(false);
			this.isUploading = true;

			((Activity)this.mContext).runOnUiThread(new Runnable()
			{		
				@Override
				public void run()
				{
					try
					{
						// The put returns before the upload ends; isUploading is cleared only when
						// complete runs or the put throws.
						mUploadManager.put(
								filePath, 
								key, 
								token,
								new UpCompletionHandler() 
								{
									@Override
									public void complete(String key, ResponseInfo info, JSONObject response) 
									{
										// Cleared before any message is sent, so upload accepts a
										// new file from this point on.
										isUploading = false;

										// Joins whichever parts exist, e.g. only "ResponseInfo:
										// ..." when the response JSON is null.
										String result = "";
										if (info != null)
										{
											result += "ResponseInfo: " + info.toString();
										}
										
										if (response != null)
										{
											result += ", JSONObject: " + response.toString();
										}

										if (Utile.isDebug())
										{
											Utile.LogDebug(TAG, "upload, resultInfo: " + result);
										}

										// Success needs info.isOK(); a cancelled upload sends just
										// "cancelled", and everything else, a null info included,
										// is "failed" with the key and result text.
										if (info != null && info.isOK())
										{
											SendMessage("complete", "complete, , key: " + key + ", result: " + result);
										}							
										else if (info != null && info.isCancelled())
										{
											SendMessage("complete", "cancelled");
										}							
										else
										{
											SendMessage("complete", "failed, , key: " + key + ", result: " + result);
										}							
									}
								},
								new UploadOptions(null, null, false, new UpProgressHandler() 
								{
									@Override
									public void progress(String key, double percent) 
									{									
										if (Utile.isDebug())
										{
											Utile.LogDebug(TAG, "upload, key: " + key + ", percent: " + percent);
										}

										// Sent on every SDK progress report, so Unity can receive
										// many "progress" messages for one upload.
										SendMessage("progress", String.valueOf(percent));
									}
								}, new UpCancellationSignal() {
									@Override
									public boolean isCancelled()
									{
										return isCancelled;
									}
								}));
					}
					catch(Throwable t)
					{
						if (Utile.isDebug())
						{
							Utile.LogError(TAG, "upload failed: " + t.toString());
						}
						
						// Cleared here so a put that throws while starting does not block later
						// uploads.
						isUploading = false;
						
						SendMessage("complete", "failed, , key: " + key + ", result: " + t.toString());						
					}					
				}
			});
		}
		catch (Throwable t)
		{
			if (Utile.isDebug())
			{
				Utile.LogError(TAG, "upload failed: " + t.toString());
			}
		}
	}
		
	/**
	 * Sends only when a GameObject name is set and the event has an entry in mCallbacks; the Unity
	 * method called is that entry's value.
	 */
	private void SendMessage(final String callback, final String message)
	{
        if (this.mGameObjectName != null && 
        	!this.mGameObjectName.isEmpty() &&
        	this.mCallbacks != null &&
        	this.mCallbacks.containsKey(callback))
        {
			UnityPlayer.UnitySendMessage(this.mGameObjectName, this.mCallbacks.get(callback), message);
		}        			
	}
}
