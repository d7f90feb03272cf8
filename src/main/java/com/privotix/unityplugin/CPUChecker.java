/*
 * Decides at startup whether the APK carries a native library the device can load, and shows an
 * exit dialog when it does not. IsApkValidate stores the asset manager in a static field that
 * IsFileExist reads, then checks for the ARM asset. On x86 devices only, it then checks for the
 * x86 asset and finally for the activity's own native library, found through its class loader. The
 * device architecture is read from the header of the system libc.so.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Environment;

import dalvik.system.BaseDexClassLoader;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class CPUChecker
{
  public static final String META_DATA_LIB_NAME = "android.app.lib_name";
  private static AssetManager mAssetManager = null;
  
  /**
   * Reads the two bytes at offset 18 of the system libc.so as a little-endian number: bytes {0x3E,
   * 0x00} give 62, which counts as x86, as does 3. Any error while opening or reading yields
   * false.
   */
  public static boolean IsX86()
  {
    boolean x86 = true;
    try
    {
      File libcFile = new File(Environment.getRootDirectory(), "lib/libc.so");
      RandomAccessFile libc = new RandomAccessFile(libcFile, "r");
      libc.seek(18L);
      byte[] machineBytes = new byte[2];
      libc.readFully(machineBytes);
      int machine = (machineBytes[1] & 0xFF) << 8 | machineBytes[0] & 0xFF;
      libc.close();
      if ((machine != 3) && (machine != 62)) {
        x86 = false;
      }
    }
    catch (Throwable e)
    {
      return false;
    }
    return x86;
  }
  
  /**
   * An asset counts as present only if it opens and available() reports more than zero bytes, so
   * an empty asset gives false. While no asset manager has been set, the answer is also false.
   */
  public static boolean IsFileExist(String filename)
  {
	  boolean exists = false;
	  if (mAssetManager == null) {
		  return exists;
	  }
	  try {
		  InputStream inputStream = mAssetManager.open(filename);
		  if (inputStream == null) {
			  return exists;
		  }
		  if (inputStream != null) {
			  if (inputStream.available() > 0) {
				  exists = true;
			  }
			  inputStream.close();
		  }
    } catch (Throwable e) {
		  exists = false;
    }
    return exists;
  }
  
  public static boolean HasX86SO()
  {
	  return IsFileExist("comlibs/x86/libmoba.bytes");
  }
  
  public static boolean HasArmSO()
  {
	  return IsFileExist("comlibs/armeabi-v7a/libmoba.bytes");
  }
  
  public static boolean IsApkValidate(final Activity kActivity, final AssetManager assetManager)
  {
	  // Must run before HasArmSO and HasX86SO, which look up the asset through this field.
	  mAssetManager = assetManager;
	  if (HasArmSO()) {
		  return true;
	  }
	  boolean bIsX86 = IsX86();
	  if (bIsX86) {
		  if (HasX86SO()) {
			  return true;
		  }
	  }
	  if (bIsX86) {
		  try {
			  // This default library name is replaced by the activity's android.app.lib_name
			  // meta-data when present; findLibrary returns null when the class loader has no such
			  // library.
			  String libName = "main";
			  ActivityInfo ai = kActivity.getPackageManager().getActivityInfo(kActivity.getIntent().getComponent(), 128);
			  if (ai.metaData != null){
				  String ln = ai.metaData.getString("android.app.lib_name");
				  if (ln != null) {
					  libName = ln;
				  }
			  }
			  BaseDexClassLoader classLoader = (BaseDexClassLoader)kActivity.getClassLoader();
			  String soPath = classLoader.findLibrary(libName);
			  if (soPath != null) {
				  return true;
			  }
		  } catch (PackageManager.NameNotFoundException e) {

		  }
	  } else if (!bIsX86) {
		  if (HasArmSO()) {
			  return true;
		  }
	  }
	  // Reached only when no check passed; the method returns false without waiting for the
	  // dialog.
	  new AlertDialog.Builder(kActivity).setTitle("oops").setMessage("Please download game from store again!!!").setPositiveButton("Exit", new DialogInterface.OnClickListener() {
	      public void onClick(DialogInterface dialog, int which) {
	        IsApkValidate(kActivity, assetManager);
	      }
	    }).show();
	  return false;
  }
}
