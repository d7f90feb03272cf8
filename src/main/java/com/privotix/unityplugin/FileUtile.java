/*
 * Unpacks a zip archive stored in the app's assets into a folder on a worker thread, and reads or
 * probes single assets. Every method relies on the AssetManager stored by SetAssetManager; without
 * it they return false or null, do nothing, or, for unzipping, report straight back.
 * UnzipResToFolder shows one shared spinner and counts the unzips in flight in mUnzipCount. When
 * each worker ends it posts to a main-thread handler, which lowers the count, hides the spinner at
 * zero and calls the named Unity function with an empty string.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtile 
{
	private static final String TAG = "FileUtile";

	/**
	 * Shared by all concurrent unzips; null whenever no spinner is showing, which is what lets the
	 * next call create a fresh one.
	 */
	private static ProgressDialog mProgressDialog = null;
	private static AssetManager mAssetManager = null;
	/**
	 * Unzips started but not yet reported; raised on the calling thread and lowered only in the
	 * main-thread handler.
	 */
	private static int mUnzipCount = 0;

	/**
	 * Returns at once and the Unity callback comes later. The handler ignores the message code, so
	 * Unity gets the same empty-string call on success and on every caught failure.
	 */
	public static void UnzipResToFolder(Activity unityActivity, String filePath, final String desFolder, final String UnityGameObjectName,final String UnityFunctionName)
	{
		// A new spinner is created only when none is showing, so overlapping calls share one
		// dialog, which stays until the last of them has finished.
		if(mProgressDialog == null)
		{
			mProgressDialog = new ProgressDialog(unityActivity);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setIndeterminate(false);  
			mProgressDialog.setCancelable(true);  
			mProgressDialog.show();
		}

		// Bound to the main looper so the dialog dismissal and the Unity message run on the UI
		// thread rather than the worker. Each call has its own, so each caller gets its callback.
		final Handler handler = new Handler(unityActivity.getMainLooper()) 
		{
			@Override
			public void handleMessage(Message inputMessage) 
			{
				// Pre-decrement: with two unzips running, the count goes from 2 to 1 on the first
				// finish, keeping the spinner, then from 1 to 0 on the second, dismissing it.
				if(--mUnzipCount == 0 && mProgressDialog != null) 
				{
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}	
				
				UnityPlayer.UnitySendMessage(UnityGameObjectName, UnityFunctionName, "");
			}
		};

		Thread unzipThread = new Thread()
		{
			@SuppressWarnings("resource")
			@Override
			public void run()
			{
				// Posting a message even here keeps the counter balanced, and still closes the
				// spinner and notifies Unity.
				if (mAssetManager == null)
				{
					Log.e("Native", "mAssetManager is nil");
					handler.sendEmptyMessage(1);
					return;
				}
				
				try
				{
					InputStream inputStream = mAssetManager.open(filePath);
					if (inputStream != null)
					{
						BufferedInputStream bis = new BufferedInputStream(inputStream);
						ZipInputStream zis = new ZipInputStream(bis);
						
						ZipEntry ze = zis.getNextEntry();

						byte[] buffer = new byte[4096];
						while (ze != null)
						{
							String fileEntry = ze.getName(); 
							// Entry names are relative and may hold subfolders, e.g. entry
							// "maps/a.bin" with desFolder "/data/out" becomes
							// "/data/out/maps/a.bin".
							String desPath = desFolder + File.separator + fileEntry;
							
							File newFile = new File(desPath);
							// Directory entries end with a slash; they are only created, and
							// nothing is written for them.
							if(fileEntry.endsWith("/"))
							{
	                            newFile.mkdirs();  
	                            ze = zis.getNextEntry();
	                            continue;
							}
							
							// Parents are created here too, because a file entry can come before
							// its directory entry or without one.
							File parent = newFile.getParentFile();  
						    if(parent != null)
						    {  
				                parent.mkdirs();  
				            }  
						    
						    FileOutputStream fos = new FileOutputStream(newFile);
						    int length = 0;
						    int iTotalLength = 0;
						    
						    // read returns -1 at the end of the current entry, so each file is
						    // copied in chunks of up to 4096 bytes.
						    while ((length = zis.read(buffer)) > 0)
						    {
						    	fos.write(buffer, 0, length);
						    	fos.flush();
						    	iTotalLength += length;
						    }

						    fos.close();
						    
						    ze = zis.getNextEntry();
						}
						
						bis.close();
						zis.closeEntry();
						zis.close();
						
						handler.sendEmptyMessage(0);
					}	
					else
					{
						Log.e("Native", "Cant open " + filePath);
						handler.sendEmptyMessage(2);
					}
				}
				catch (IOException e)
				{
					Log.v("AssetsHandler.unZip EX", e.toString());
					// An IOException from any entry stops the whole unzip, and files already
					// written stay on disk.
					handler.sendEmptyMessage(3);
				}
				
			}
		};
		
		// Counted before the thread starts, so its completion message can never be handled before
		// the increment.
		mUnzipCount++;
		unzipThread.start();
	}

	public static void SetAssetManager(AssetManager am) 
	{
		mAssetManager = am;
	}
	
	/**
	 * True only when the asset opens and available() reports more than zero bytes, so an empty
	 * asset counts as missing; open failures are swallowed and give false.
	 */
	public static boolean IsFileExist(String fileName)
	{
		if(mAssetManager == null)
    	{
    		return false;
    	}
    	
		boolean ret = false;
    	InputStream inputStream = null;
    	
    	try
    	{
    		inputStream = mAssetManager.open(fileName);
    		if(inputStream == null)
        	{
        		return false;
        	}
    	}
    	catch(Throwable t)
    	{
    	
    	}
    	finally
    	{
    		if(inputStream != null)
        	{
        		try 
        		{
					int leng = inputStream.available();
					if (leng > 0) 
					{
						ret = true;
					}
					
				} 
        		catch (Throwable e) 
        		{
			   	 	if(Utile.isDebug())
			   	 	{
			   	 		Utile.LogError(TAG,"IsFileExist, available Throwable: " + e.toString());
			   	 	}
				}
        		
        		try 
        		{
					inputStream.close();
				} 
        		catch (Throwable e) 
        		{
			   	 	if(Utile.isDebug())
			   	 	{
			   	 		Utile.LogError(TAG,"IsFileExist, close Throwable: " + e.toString());
			   	 	}
				}
        	}	
    	}
    	
    	return ret;
	}

	public static void ListAllFiles(String path) 
	{
		if(mAssetManager == null)
		{
			return;
		}

		try 
		{
			mAssetManager.list(path);
		} 
		catch (Throwable e) 
		{
		 	if(Utile.isDebug())
		 	{
		 		Utile.LogError(TAG,"ListAllFiles, Throwable: " + e.toString());
		 	}
		}
	}

	/**
	 * Returns the asset bytes, or null when no asset manager is set, the asset cannot be opened,
	 * or zero bytes are reported. The array is sized from available() and read until it is full.
	 */
	public static byte[] ReadFile(String fileName)
	{
		if(mAssetManager == null)
		{
			return null;
		}
		
    	byte[] ret = null;
    	InputStream inputStream = null;
    	
    	try
    	{
    		// A missing asset makes open throw; the empty catch leaves inputStream null, so the
    		// finally block skips everything and null is returned.
    		inputStream = mAssetManager.open(fileName);
    		if(inputStream == null)
        	{
        		return null;
        	}
    	}
    	catch(Throwable t)
    	{

    	}
    	finally
    	{
        	if(inputStream != null)
        	{
        		int leng = 0;
        		try 
        		{
					leng = inputStream.available();
				} 
        		catch (Throwable e) 
        		{
			   	 	if(Utile.isDebug())
			   	 	{
			   	 		Utile.LogError(TAG,"ReadFile, available Throwable: " + e.toString());
			   	 	}
				}
        		
        		if(leng > 0)
        		{
        			try
        			{
            			ret = new byte[leng];
            			// readFully blocks until the array is full. If the stream ends early it
            			// throws, and ret still holds the allocated, partly filled array.
            			new DataInputStream(inputStream).readFully(ret);
        			}
        			catch(Throwable e)
            		{
        			 	if(Utile.isDebug())
        			 	{
        			 		Utile.LogError(TAG,"ReadFile, read Throwable: " + e.toString());
        			 	}
            		}
        			
        		}
        		
        		try 
        		{
					inputStream.close();
				} 
        		catch (Throwable e) 
        		{
        			 if(Utile.isDebug())
        			 {
        				 Utile.LogError(TAG,"ReadFile, close Throwable: " + e.toString());
        			 }
				}
        	}
    	}

		return ret;
	}
}
