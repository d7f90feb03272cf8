/*
 * Stages a native library into the app-private "libs" directory and loads it with System.load.
 * SetCPUArchitecture has to run first, because every source path contains the ABI folder chosen
 * from mStaticCPUArchitecture. LoadSO and CopySOToApplib record the activity used for directory
 * lookups. They then take the library from the files-directory copy when one exists, and otherwise
 * from the path checked through FileUtile. LoadSO goes on to load the staged ".so" and deletes it
 * afterwards.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class DynamicSOLoader 
{
	private static String TAG = "DYSO";

	private enum CPUArchitecture
	{
		ARCH_UNKNOWN,
		ARCH_X86,
		ARCH_ARMV7,
		ARCH_ARMV64,
	}
	
	/**
	 * Set by LoadSO and CopySOToApplib and read by GetApplibPath and GetDynamicDownloadFolderPath,
	 * so those path helpers need one of the public entry points to have run first.
	 */
	private static Activity mCurrentActivity = null;	
	private static CPUArchitecture mStaticCPUArchitecture = CPUArchitecture.ARCH_UNKNOWN;
	
	/**
	 * Maps integer codes to an architecture: 1 is x86, 2 is armv7, 3 is arm64. Any other code
	 * leaves the current setting unchanged and returns false.
	 */
	public static boolean SetCPUArchitecture(int iType)
	{
		boolean bSuccess = true;
		if(iType == 1)
		{
			Log.d(TAG, "Setup cpu architecture: x86");
			mStaticCPUArchitecture = CPUArchitecture.ARCH_X86;
		}else if(iType == 2)
		{
			Log.d(TAG, "Setup cpu architecture: armv7");
			mStaticCPUArchitecture = CPUArchitecture.ARCH_ARMV7;
		}else if(iType == 3)
		{
			Log.d(TAG, "Setup cpu architecture: armv64");
			mStaticCPUArchitecture = CPUArchitecture.ARCH_ARMV64;
		}else
		{
			bSuccess = false;
			Log.e(TAG, "Setup wrong architecture :" + iType);
		}
		
		return bSuccess;
	}
	
	/**
	 * Inverse of SetCPUArchitecture's codes, returning 0 while no valid code has been set.
	 */
	public static int GetCPUArchitecture()
	{
		if(mStaticCPUArchitecture == CPUArchitecture.ARCH_X86)
		{
			return 1;
		}
		else if(mStaticCPUArchitecture == CPUArchitecture.ARCH_ARMV7)
		{
			return 2;
		}
		else if(mStaticCPUArchitecture == CPUArchitecture.ARCH_ARMV64)
		{
			return 3;
		}
		else
		{
			return 0;
		}
	}

	private static boolean IsFileExists(String strFile)
	{
		try
		{
			File kFile = new File(strFile);
			if (kFile.exists()) 
			{
				return true;
			}
		}catch(Throwable ex)
		{
			Log.e(TAG, "7:" + ex.toString());
		}
		return false;
	}
	
	/**
	 * Reads the whole source into memory, then writes it out, replacing any existing destination
	 * file; any failure is logged and reported as false.
	 */
	public static boolean CopySdcardFile(String fromFile, String toFile) 
	{
		try
		{
			FileInputStream fosfrom = new FileInputStream(fromFile);
			FileOutputStream fosto = new FileOutputStream(toFile);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte buffer[] = new byte[1024];
			int length;
			while ((length = fosfrom.read(buffer)) != -1) 
			{
				baos.write(buffer, 0, length);
			}
			fosto.write(baos.toByteArray());
			baos.close();
			fosto.close();
			fosfrom.close();		
			
			return true;
	
		} catch (Throwable ex) 
		{
			Log.e(TAG, "6:" + ex.toString());
		}
		
		return false;
	}
	
	/**
	 * Returns an empty prefix while no architecture is set, so GetAPKSOPath("foo") then yields
	 * "comlibsfoo.bytes".
	 */
	private static String GetPrefixFolderNameByPlatform()
	{
		String strLibPath = "";
		if(mStaticCPUArchitecture == CPUArchitecture.ARCH_X86)
		{
			strLibPath = "/x86/";
		}
		else if(mStaticCPUArchitecture == CPUArchitecture.ARCH_ARMV7)
		{
			strLibPath = "/armeabi-v7a/";
		}
		else if(mStaticCPUArchitecture == CPUArchitecture.ARCH_ARMV64)
		{
			strLibPath = "/arm64-v8a/";	
		}else
		{
			Log.e(TAG,"unkown cpu architecture");
		}
		return strLibPath;
	}
	
	/**
	 * For "foo" with armv7 this yields the relative path "comlibs/armeabi-v7a/foo.bytes", which is
	 * handed to FileUtile for both the existence check and the read.
	 */
	private static String GetAPKSOPath(String sSOName)
	{
		String strPath = "comlibs";
		strPath += GetPrefixFolderNameByPlatform();
		strPath += sSOName;
		strPath += ".bytes";
		return strPath;
	}
	
	/**
	 * Same layout as GetAPKSOPath but rooted at the activity's files directory, so "foo" on arm64
	 * becomes the files directory plus "/comlibs/arm64-v8a/foo.bytes".
	 */
	private static String GetDynamicDownloadFolderPath(String sSOName)
	{	
		String strPath = mCurrentActivity.getFilesDir().getAbsolutePath();
		strPath += "/comlibs";
		strPath += GetPrefixFolderNameByPlatform();
		strPath += sSOName;
		strPath += ".bytes";
		return strPath;
	}
	
	private static boolean HasSOInDynamicDownloadFolder(String sSOName)
	{
		try
		{
			String sFullPath = GetDynamicDownloadFolderPath(sSOName);
			if(IsFileExists(sFullPath))
			{
				return true;
			}
		}catch(Throwable ex)
		{
			Log.e(TAG, "5:" + ex.toString());
		}
		
		return false;
	}
	
	private static boolean CopyDynamicDownloadFolderSO2Applib(String sSOName)
	{
		try
		{
			String sFromFullPath = GetDynamicDownloadFolderPath(sSOName);
			String sToFullPath = GetApplibPath(sSOName);
			return CopySdcardFile(sFromFullPath,sToFullPath);
		}catch(Throwable ex)
		{
			Log.e(TAG, "4:" + ex.toString());
		}
		return false;
	}
	
	private static boolean HasSOInAPK(String sSOName)
	{
		return FileUtile.IsFileExist(GetAPKSOPath(sSOName));
	}
	
	private static boolean CopyAPKSO2ApplibWithPath(String sSOName,String sToFullPath)
	{
		try 
		{
			byte[] vData = FileUtile.ReadFile(GetAPKSOPath(sSOName));
			FileOutputStream fosto = new FileOutputStream(sToFullPath);
			fosto.write(vData);
			fosto.close();		
			return true;
		} catch(Throwable ex)
		{
			Log.e(TAG, "3:" + ex.toString());
		}	
		return false;
	}
	
	private static boolean CopyAPKSO2Applib(String sSOName)
	{
		try
		{
			String sToFullPath = GetApplibPath(sSOName);
			return CopyAPKSO2ApplibWithPath(sSOName,sToFullPath);
		}catch(Throwable ex)
		{
			Log.e(TAG, "3:" + ex.toString());
		}
		return false;
	}	

	/**
	 * Returns false when the staged file is missing or when System.load throws; catching Throwable
	 * also covers link errors raised by the load.
	 */
	private static boolean LoadSOInApplib(String sSOName)
	{
		try 
		{
			String sFullPath = GetApplibPath(sSOName);
			if(!IsFileExists(sFullPath))
			{
				Log.e(TAG, "Can't find so at path " + sFullPath);
				return false;
			}
			System.load(sFullPath);
			return true;
		} catch (Throwable ex) 
		{
			Log.e(TAG, "2:" + ex.toString());
		}
		return false;
	}
	
	private static void DeleteApplib(String sSOName)
	{
		try
		{
			String sFullPath = GetApplibPath(sSOName);
			File kFile = new File(sFullPath);
			if(kFile.exists())
			{
				kFile.delete();
			}
		}catch(Throwable ex)
		{
			Log.e(TAG, "22:" + ex.toString());
		}
	}
	
	/**
	 * Destination of every copy and the file System.load opens: "foo" becomes the "libs" directory
	 * path plus "/foo.so".
	 */
	public static String GetApplibPath(String sSOName)
	{
		String strLibPath = mCurrentActivity.getDir("libs", Context.MODE_PRIVATE).getAbsolutePath();
		return  strLibPath + "/" + sSOName + ".so";
	}
	
	/**
	 * Copies without loading, so the staged ".so" stays in place for a later load. The
	 * files-directory copy takes priority over the packaged one.
	 */
	public static boolean CopySOToApplib(String sSOName,Activity kActivity)
	{
		try 
		{
			mCurrentActivity = kActivity;   
		
			if(HasSOInDynamicDownloadFolder(sSOName)) //优先寻找是否有临时下载文件
			{
				Log.d(TAG,"dynamic load .so from RW folder");
				return CopyDynamicDownloadFolderSO2Applib(sSOName);	
			}else if(HasSOInAPK(sSOName))
			{
				Log.d(TAG,"dynamic load .so from APK folder");
				return CopyAPKSO2Applib(sSOName);
			}
		} catch (Throwable ex)
		{
			Log.e(TAG, "1:" + ex.toString());
		}
		Log.e(TAG,"Can't find SO " + sSOName);
		return false;
	}

	/**
	 * The copy results are ignored here. LoadSOInApplib's existence check is what stops the load
	 * when no staged file was written.
	 */
	public static void LoadSO(String sSOName,Activity kActivity)
	{
		try 
		{
			mCurrentActivity = kActivity;   
		
			if(HasSOInDynamicDownloadFolder(sSOName)) //优先寻找是否有临时下载文件
			{
				Log.d(TAG,"dynamic load .so from RW folder");
				CopyDynamicDownloadFolderSO2Applib(sSOName);	
			}else if(HasSOInAPK(sSOName))
			{
				Log.d(TAG,"dynamic load .so from APK folder");
				CopyAPKSO2Applib(sSOName);
			}else
			{
				Log.e(TAG,"Can't find SO " + sSOName);
				return;
			}
			LoadSOInApplib(sSOName);
			// Removes the staged copy after the load attempt, whether or not the load succeeded,
			// so each call stages the library again.
			DeleteApplib(sSOName);
		} catch (Throwable ex)
		{
			Log.e(TAG, "1:" + ex.toString());
		}
	}
}
