/*
 * Static Android helpers called from a Unity game. They cover device and hardware queries (memory,
 * CPU, disk, screen, battery, temperature, volume and notifications), media-store and file
 * helpers, intents, local sockets, and background shell and HTTP tasks. Asynchronous results go
 * back through UnityPlayer.UnitySendMessage to a game object name and method name that the caller
 * supplies. Most methods catch broad exceptions and return a fallback such as 0, -1, 1024 or an
 * empty string instead of throwing, and they log only when Utile's debug flag is on. Shared static
 * state holds the battery filter, the battery receiver and the last-sent battery values, one
 * client LocalSocket, a server socket pair and the registered network callbacks. Many entries
 * simply forward to Utile, Tictac or NetworkStateReceiver.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONObject;

/**
 * Every member is static and there is no instance state, so all callers share the battery, socket
 * and callback fields below.
 */
public class AndroidUtile {
	private static final String TAG = "AndroidUtile";

	/**
	 * Forwards to Utile.SetDebug. Tictac only receives the debug state when TictacInit or
	 * TictacDownLoad runs, because those two copy Utile.isDebug() into it.
	 */
	public static void SetDebug(boolean isDebug) {
		Utile.SetDebug(isDebug);
	}

	/**
	 * This method and GetMacAddress return an empty string on every call and read nothing from the
	 * device.
	 */
	public static String GetTelephonyDeviceID(Activity currentActivity) {
		return "";
	}

	public static String GetMacAddress(Activity currentActivity) {
		return "";
	}

	/**
	 * Returns ActivityManager's available memory in raw bytes. GetFreeMemory reads the same field
	 * but converts it to megabytes.
	 */
	public static long GetTelPhoneDevice(Activity currentActivity) {
		ActivityManager.MemoryInfo memoryInfo = Utile.GetMemoryInfo(currentActivity);
		return memoryInfo.availMem;
	}

	/**
	 * Reads cpu0's maximum frequency from the cpufreq sysfs node, which reports kilohertz. The
	 * value 1600000 is the fallback. It stays in place when the file is missing, unreadable, empty
	 * (readLine returns null and trim throws) or not an integer, because result is only reassigned
	 * after a successful parse.
	 */
	public static int getMaxCpuFreq() {
		int result = 1600000;
		String kCpuInfoMaxFreqFilePath = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq";

		FileReader fr = null;
		BufferedReader br = null;
		try {
			fr = new FileReader(kCpuInfoMaxFreqFilePath);
			br = new BufferedReader(fr);

			String text = br.readLine();
			result = Integer.parseInt(text.trim());
		} catch (FileNotFoundException e) {
			result = 1600000;
			if(Utile.isDebug()) {
				Utile.LogError(TAG, "getMaxCpuFreq, FileNotFoundException: " + e.toString());
			}
		} catch (IOException e) {
			if(Utile.isDebug()) {
				Utile.LogError(TAG, "getMaxCpuFreq, IOException: " + e.toString());
			}
		} catch (Throwable e) {
			if(Utile.isDebug()) {
				Utile.LogError(TAG, "getMaxCpuFreq, Throwable: " + e.toString());
			}
		}

		// The readers are closed after the try/catch so they are released on every path. Failures
		// while closing are ignored.
		if (br != null)
			try {
				br.close();
			} catch (Throwable e) {
			}
		if (fr != null)
			try {
				fr.close();
			} catch (Throwable e) {
			}
		return result;
	}

	public static long GetFreeMemory(Activity activity) {
		ActivityManager.MemoryInfo memoryInfo = Utile.GetMemoryInfo(activity);
		// Converts bytes to megabytes by multiplying by 1/(1024*1024) in float and rounding, so
		// 3221225472 bytes gives 3072. Math.round on a float yields an int, which is widened to
		// long only after rounding.
		return Math.round(memoryInfo.availMem * (1.0f / (1024.0f * 1024.0f)));
	}

	public static long GetTotalMemory(Activity activity) {
		ActivityManager.MemoryInfo memoryInfo = Utile.GetMemoryInfo(activity);
		// MemoryInfo.totalMem only exists from API 16, so older systems get -1 instead of a size.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			return Math.round(memoryInfo.totalMem * (1.0f / (1024.0f * 1024.0f)));
		}
		return  -1;
	}

	/**
	 * Returns the lowercase language code of the JVM default locale, such as "en", or an empty
	 * string if the lookup throws.
	 */
	public static String getCurrentLanguage() {
		String cul = "";
		try {
			cul = Locale.getDefault().getLanguage();
		} catch (Throwable e) {
		}
		return cul;
	}

	/**
	 * Returns the region code of the default locale, such as "US". The code can be empty when the
	 * locale has no region.
	 */
	public static String getCountry() {
		String cul = "";
		try {
			cul = Locale.getDefault().getCountry();
		} catch (Throwable e) {
		}
		return cul;
	}

	/**
	 * Runs Utile.onExit first, then sends the kill tag to the Unity activity and after that to the
	 * main activity. Both sends share one try, so if the first send throws, the main activity's
	 * tag is never sent and the error is only logged.
	 */
	public static void ExitGame(Activity activity) {
		Utile.onExit(activity);
		try {
			Utile.SendTag2Activity(activity, MobaGameActivityTags.UNITY_KILL, MobaGameUnityActivity.class);
			Utile.SendTag2Activity(activity, MobaGameActivityTags.MAIN_KILL, MobaGameMainActivity.class);
		} catch (Throwable e) {
			if(Utile.isDebug()) {
				Utile.LogError(TAG, "ExitGame, Exception: " + e.toString());
			}
		}
	}

	/**
	 * Only sends the restart tag to the Unity activity through Utile.SendTag2Activity, and logs
	 * any failure.
	 */
	public static void ReStart(Activity activity, int delay) {
		try {
			Utile.SendTag2Activity(activity, MobaGameActivityTags.UNITY_RESTART, MobaGameUnityActivity.class);
		} catch (Throwable e) {
			if(Utile.isDebug()) {
				Utile.LogError(TAG, "ReStart, Exception: " + e.toString());
			}
		}
	}

	/**
	 * The flag is stored in FabricEnabled.dat under the SD path as an 8-byte value decoded by
	 * Utile.byteArrayToLong. Only a decoded value of exactly 1 means enabled. A missing or
	 * unreadable file gives false.
	 */
	public static boolean IsFabricEnabled(Activity activity) {
		boolean ret = false;
		FileInputStream fin = null;
		try {
			fin = new FileInputStream(GetSDPath() + File.separator + "FabricEnabled.dat");
			byte[] bytes = new byte[8];
			fin.read(bytes, 0, bytes.length);
			long isEnabled = Utile.byteArrayToLong(bytes);
			if (isEnabled == 1)
				ret = true;
		} catch (Throwable e) {
		}

		if (fin != null) {
			try {
				fin.close();
			} catch (Throwable e) {
			}
		}

		return ret;
	}

	/**
	 * Counterpart of IsFabricEnabled. Enabling writes longToByteArray(1) to FabricEnabled.dat, and
	 * disabling deletes the file, which IsFabricEnabled then reads as false. Write errors are
	 * swallowed, so the caller cannot tell whether the flag was stored.
	 */
	public static void SetFabricEnabled(Activity activity, boolean isEnabled) {
		if (isEnabled) {
			FileOutputStream fos = null;
			try {
				byte[] bytes = Utile.longToByteArray(1);
				fos = new FileOutputStream(GetSDPath() + File.separator + "FabricEnabled.dat");
				fos.write(bytes, 0, bytes.length);
				fos.flush();
			} catch (Throwable e) {
			}

			if (fos != null) {
				try {
					fos.close();
				} catch (Throwable e) {
				}
			}
		}
		else {
			new File(GetSDPath() + File.separator + "FabricEnabled.dat").delete();
		}
	}

	/**
	 * Returns free space on the data partition in megabytes. API 18 and up reports bytes directly.
	 * Older systems multiply available blocks by block size: 524288 blocks of 4096 bytes is
	 * 2147483648 bytes, returned as 2048. Any failure returns 1024, which looks the same as a real
	 * 1 GB reading.
	 */
	public static long GetFreeDiskSpace() {
		try {
			File file = Environment.getDataDirectory();
			StatFs statFs = new StatFs(file.getPath());

			long availableBytes = 0;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				/**
				 * API 18
				 */
				availableBytes = statFs.getAvailableBytes();
			} else {
				long blockSize = statFs.getBlockSize();
				long availableBlocks = statFs.getAvailableBlocks();
				availableBytes = availableBlocks * blockSize;
			}

			return Math.round(availableBytes * (1.0f / (1024.0f * 1024.0f)));
		} catch (Throwable e) {
			if (Utile.isDebug()) {
				Utile.LogError(TAG, ", GetFreeDiskSpace, Throwable: " + e.toString());
			}
		}
		return 1024;
	}

	/**
	 * Same computation as GetFreeDiskSpace but over all blocks of the data partition. It also
	 * falls back to 1024 on failure.
	 */
	public static long GetTotalDiskSpace() {
		try {
			File file = Environment.getDataDirectory();
			StatFs statFs = new StatFs(file.getPath());

			long totalBytes = 0;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				/**
				 * API 18
				 */
				totalBytes = statFs.getTotalBytes();
			} else {
				long blockSize = statFs.getBlockSize();
				long blockCount = statFs.getBlockCount();
				totalBytes = blockCount * blockSize;
			}

			return Math.round(totalBytes * (1.0f / (1024.0f * 1024.0f)));
		} catch (Throwable e) {
			if (Utile.isDebug()) {
				Utile.LogError(TAG, ", GetTotalDiskSpace, Throwable: " + e.toString());
			}
		}
		return 1024;
	}


	/**
	 * Starts from the legacy getWidth value and then overrides it. On API 19 and up it uses
	 * getRealSize, which includes the area taken by system bars. On API 13 to 18 it uses getSize,
	 * which excludes decor areas. Returns 0 on any failure.
	 */
	public static int GetScreenWidth(Context context) {
		int widthPixels = 0;
		try {
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			widthPixels = display.getWidth();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				Point size = new Point();
				display.getRealSize(size);
				widthPixels = size.x;
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
				Point size = new Point();
				display.getSize(size);
				widthPixels = size.x;
			}
		}catch (Throwable e){
			if (Utile.isDebug()) {
				Utile.LogError(TAG, ", GetScreenWidth, Throwable: " + e.toString());
			}
			widthPixels = 0;
		}

		return widthPixels;
	}

	/**
	 * Height counterpart of GetScreenWidth with the same version branches, so on API 19 and up the
	 * value includes the status and navigation bars.
	 */
	public static int GetScreenHeight(Context context) {
		int heightPixels = 0;
		try {
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			heightPixels = display.getHeight();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				Point size = new Point();
				display.getRealSize(size);
				heightPixels = size.y;
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
				Point size = new Point();
				display.getSize(size);
				heightPixels = size.y;
			}
		}catch (Throwable e){
			if (Utile.isDebug()) {
				Utile.LogError(TAG, ", GetScreenHeight, Throwable: " + e.toString());
			}
			heightPixels = 0;
		}
		return heightPixels;
	}

	/**
	 * Looks up the platform's status_bar_height dimension by name. getIdentifier returns 0 when no
	 * such resource exists, and in that case 0 is returned.
	 */
	public static int GetStatusBarHeight(Context context) {
		try {
			int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
			if (resourceId > 0) {
				return context.getResources().getDimensionPixelSize(resourceId);
			}
		}catch (Throwable e){
			if (Utile.isDebug()) {
				Utile.LogError(TAG, ", GetStatusBarHeight, error: " + e.toString());
			}
		}


		return 0;
	}

	/**
	 * Returns the logical density factor, which is 1.0 at 160 dpi and 2.0 at 320 dpi. A
	 * non-positive value or an error yields 0, so callers must treat 0 as unknown.
	 */
	public static float GetScreenDensity(Context context) {
		try {
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			float density = dm.density;
			if (density > 0.0f)
				return density;
		}catch (Throwable e){
			if (Utile.isDebug()) {
				Utile.LogError(TAG, ", GetScreenDensity, error: " + e.toString());
			}
		}
		return 0.0f;
	}

	/**
	 * ACTION_SENDTO with a mailto: URI limits the handlers to mail apps, and the body goes in
	 * EXTRA_TEXT. addr is appended as is, so it must already be a valid mailto address. If no app
	 * handles the intent, the exception is only logged.
	 */
	public static void sendEmail(String addr, String text, Activity activity) {
		try {
			String url = "mailto:" + addr;
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, uri);
			intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
			activity.startActivity(intent);
		}catch (Throwable e){
			if (Utile.isDebug()) {
				Utile.LogError(TAG, "sendEmail, error: " + e.toString());
			}
		}
	}

	/**
	 * setClassName pins the intent to one package and activity, so no other app is offered. If
	 * that component is not installed, startActivity throws and the error is only logged.
	 */
	public static void OpenBrowser(Activity activity, String url, String appPackage, String appClass) {
		try {
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.setClassName(appPackage, appClass);
			// 用指定的浏览器打开给定链接
			activity.startActivity(intent);
		}catch (Throwable e){
			if (Utile.isDebug()) {
				Utile.LogError(TAG, "OpenBrowser, error: " + e.toString());
			}
		}
	}

	/**
	 * The clipboard write is posted to the UI thread, so this method returns before the clip is
	 * set. The surrounding try only covers the posting. An exception thrown while setting the clip
	 * happens later on the UI thread.
	 */
	public static void CopyTextToClipboard(final Activity activity, final String copyText) {
		try {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
					ClipData textCd = ClipData.newPlainText("data", copyText);
					clipboard.setPrimaryClip(textCd);
				}
			});
		}catch (Throwable e) {
			if (Utile.isDebug()) {
				Utile.LogError(TAG, "CopyTextToClipboard, error: " + e.toString());
			}
		}
	}

	/**
	 * Reads the versionCode of the Google Play services package. The result is 0 when the package
	 * is not installed, because the NameNotFoundException is caught.
	 */
	public static int GetGooglePlayServicesVersionCode(Activity currentActivity) {
		int versionCode = 0;

		try {
			String service_pkg_name = "com.google.android.gms";
			versionCode = currentActivity.getPackageManager().getPackageInfo(service_pkg_name, 0).versionCode;
		} catch (Throwable e) {
			if (Utile.isDebug()) {
				Utile.LogError(TAG, ", GetGooglePlayServicesVersionCode, error: " + e.toString());
			}
		}
		return versionCode;
	}

	public static String getAndroidVersion() {
		String androidVersion = "";
		try {
			androidVersion = Build.VERSION.RELEASE;
		}catch (Throwable e1){
			if (Utile.isDebug()) {
				Utile.LogError(TAG, ", getAndroidVersion, error: " + e1.toString());
			}
		}
		return androidVersion;
	}

	/**
	 * Build.ID is the build label string, not the release number that getAndroidVersion returns.
	 */
	public static String getAndroidBuildVersion() {
		String buildVersion = "";
		try {
			buildVersion = Build.ID;
		}catch (Throwable e1){
			if (Utile.isDebug()) {
				Utile.LogError(TAG, ", getAndroidVersion, error: " + e1.toString());
			}
		}
		return buildVersion;
	}

	/**
	 * Returns the API level of the running system, for example 28 on Android 9.
	 */
	public static int getAndroidVersionCode() {
		int versionCode = 0;
		try {
			versionCode = Build.VERSION.SDK_INT;
		}catch (Throwable e1){
			if (Utile.isDebug()) {
				Utile.LogError(TAG, ", getAndroidVersionCode, error: " + e1.toString());
			}
		}
		return versionCode;
	}

	/**
	 * @param tType 1 Voice Call, 2 System, 3 Ring, 4 Music, 5 Alarm
	 */
	public static void ChangeSoundVolume(Activity activity, int tType, int percent) {
		// percent is clamped to 0..100 first. Each branch maps it to a stream index as max *
		// percent / 100, rounded half up by adding 0.5 and truncating. With max 15 and 50%, 7.5 +
		// 0.5 = 8.0 gives index 8. A tType outside 1..5 matches no case and changes nothing.
		// FLAG_PLAY_SOUND asks the system to play its feedback tone on the change.
		if (percent < 0) percent = 0;
		if (percent > 100) percent = 100;

		try {
			AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
			switch(tType) {
				case 1:
					int tMax1 = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
					float tF1 = (float)tMax1 * percent / 100 + 0.5f;
					int tEnd1 = (int)tF1;
					audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, tEnd1, AudioManager.FLAG_PLAY_SOUND);
					break;
				case 2:
					int tMax2 = audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
					float tF2 = (float)tMax2 * percent / 100 + 0.5f;
					int tEnd2 = (int)tF2;
					audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, tEnd2, AudioManager.FLAG_PLAY_SOUND);
					break;
				case 3:
					int tMax3 = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
					float tF3 = (float)tMax3 * percent / 100 + 0.5f;
					int tEnd3 = (int)tF3;
					audioManager.setStreamVolume(AudioManager.STREAM_RING, tEnd3, AudioManager.FLAG_PLAY_SOUND);
					break;
				case 4:
					int tMax4 = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
					float tF4 = (float)tMax4 * percent / 100 + 0.5f;
					int tEnd4 = (int)tF4;
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, tEnd4, AudioManager.FLAG_PLAY_SOUND);
					break;
				case 5:
					int tMax5 = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
					float tF5 = (float)tMax5 * percent / 100 + 0.5f;
					int tEnd5 = (int)tF5;
					audioManager.setStreamVolume(AudioManager.STREAM_ALARM, tEnd5, AudioManager.FLAG_PLAY_SOUND);
					break;
			}
		}
		catch (Throwable ex) {
			if (Utile.isDebug()) {
				Utile.LogError(TAG, "ChangeSoundVolume, Exception: " + ex.toString());
			}
		}

	}

	/**
	 * Returns the current index divided by the stream maximum, a fraction in 0..1, so index 8 of
	 * 15 gives about 0.533. An unknown tType keeps tV = -1 and tMax = 100, giving -0.01. A failure
	 * before the division returns 0.
	 */
	public static float GetSoundVolume(Activity activity, int tType) {
		int tV = -1;
		int tMax = 100;
		float tR = 0;
		try {
			AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
			switch(tType) {
				case 1:
					tV = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
					tMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
					break;
				case 2:
					tV = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
					tMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
					break;
				case 3:
					tV = audioManager.getStreamVolume(AudioManager.STREAM_RING);
					tMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
					break;
				case 4:
					tV = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
					tMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
					break;
				case 5:
					tV = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
					tMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
					break;
			}
			if(tMax > 0) tR = tV / (float)tMax;
		}
		catch (Throwable ex) {
			if (Utile.isDebug()) {
				Utile.LogError(TAG, "GetSoundVolume, Exception: " + ex.toString());
			}
		}
		return tR;
	}

	/**
	 * getTask4, getTask5 and GetAllTask return empty results on every call and query nothing.
	 */
	public static List<TaskBean> getTask4(Activity currentActivity) {
		return new ArrayList<TaskBean>();
	}


	public static List<TaskBean> getTask5(Activity currentActivity) {
		return new ArrayList<TaskBean>();
	}

	public static String GetAllTask(Activity currentActivity, boolean isUser) {
		return "";
	}

	/**
	 * 过滤掉系统APP
	 */
	public static boolean filterApp(ApplicationInfo app) {
		// Returns true for apps to keep: user-installed apps and system apps the user has updated.
		// It returns false only for preinstalled system apps that were never updated.
		if ((app.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
			// 代表的是系统的应用,但是被用户升级了. 用户应用
			return true;
		} else if ((app.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
			// 代表的用户的应用
			return true;
		}
		return false;
	}

	public static String GetCPU(Activity currentActivity) {
		return Utile.GetCPU();
	}

	public static String GetABI(Activity currentActivity) {
		return Utile.getABI();
	}

	/**
	 * Takes this process's private dirty memory, which getTotalPrivateDirty reports in kilobytes,
	 * and divides by 1024 to get megabytes, so 51200 kB gives 50.0. Returns -1 on failure.
	 */
	public static float GetMemory(Activity currentActivity) {
		float memory = -1;
		try {
			int pid = android.os.Process.myPid();
			ActivityManager mActivityManager = (ActivityManager) currentActivity.getSystemService(Context.ACTIVITY_SERVICE);
			android.os.Debug.MemoryInfo[] memInfo = mActivityManager.getProcessMemoryInfo(new int[]{pid});
			memory = (float)memInfo[0].getTotalPrivateDirty() * 1.0f / 1024.0f;
		}
		catch (Throwable ex) {
			if (Utile.isDebug()) {
				Utile.LogError(TAG, "GetMemory, Exception: " + ex.toString());
			}
		}
		return memory;
	}

	/**
	 * Accepts names that are "cpu" followed only by digits, such as cpu0 or cpu12, and rejects
	 * names like cpufreq or cpuidle. Because the digit loop can run zero times, a bare "cpu" name
	 * also passes.
	 */
	private final static FileFilter CPU_FILTER = new FileFilter() {
		@Override
		public boolean accept(File pathname) {
			String name = pathname.getName();
			// "cpu" followed only by digits
			if (name.startsWith("cpu")) {
				for (int i = 3; i < name.length(); i++) {
					if (name.charAt(i) < '0' || name.charAt(i) > '9') {
						return false;
					}
				}
				return true;
			}
			return false;
		}
	};


	/**
	 * Counts the cpuN entries under /sys/devices/system/cpu. The answer stays 1 on API 10 and
	 * lower, when access is denied, or when listFiles returns null (reading the array length then
	 * throws a NullPointerException).
	 */
	public static int getNumberOfCPUCores() {
		int numberOfCPUCores = 1;
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			// 旧版本系统按单核处理
		} else {
			try {
				File cpuInfoDir = new File("/sys/devices/system/cpu/");
				File[] cpuInfoFileArray = cpuInfoDir.listFiles(CPU_FILTER);
				numberOfCPUCores = cpuInfoFileArray.length;
			} catch (SecurityException e) {
				if (Utile.isDebug()) {
					Utile.LogError(TAG, "getNumberOfCPUCores, SecurityException: " + e.toString());
				}
			} catch (NullPointerException e) {
				if (Utile.isDebug()) {
					Utile.LogError(TAG, "getNumberOfCPUCores, NullPointerException: " + e.toString());
				}
			} catch (Throwable ee) {
				if(Utile.isDebug()) {
					Utile.LogError(TAG, "getNumberOfCPUCores, Throwable: " + ee.toString());
				}
			}
		}
		return numberOfCPUCores;
	}

	/**
	 * Returns the highest cpuinfo_max_freq over cores 0..N-1, where N comes from
	 * getNumberOfCPUCores, and never reports less than 1000000. The loop stops at the first core
	 * whose file is missing: with cpu0 at 1800000, cpu1 missing and cpu4 at 2400000, the result is
	 * 1800000. A core whose file cannot be parsed is skipped.
	 */
	public static int GetMaxCpusFreq() {
		int result = 1000000;
		int Number = getNumberOfCPUCores();
		for (int i=0;i<Number;i++) {
			String filename = "/sys/devices/system/cpu/cpu" + i + "/cpufreq/cpuinfo_max_freq";
			File cpuInfoMaxFreqFile = new File(filename);
			if (cpuInfoMaxFreqFile.exists()) {
				FileReader fr = null;
				BufferedReader br = null;
				try {
					fr = new FileReader(filename);
					br = new BufferedReader(fr);
					String text = br.readLine();
					int resultval = Integer.parseInt(text.trim());
					if(resultval>result) {
						result = resultval;
					}
				}
				catch (FileNotFoundException e) {
					if (Utile.isDebug()) {
						Utile.LogError(TAG, "GetMaxCpusFreq, FileNotFoundException: " + e.toString());
					}
				}
				catch (IOException e) {
					if (Utile.isDebug()) {
						Utile.LogError(TAG, "GetMaxCpusFreq, IOException: " + e.toString());
					}
				}
				catch (Throwable e) {
					if (Utile.isDebug()) {
						Utile.LogError(TAG, "GetMaxCpusFreq, Throwable: " + e.toString());
					}
				}
				if(br != null) try { br.close(); }
				catch (Throwable e) {}
				if(fr != null) try { fr.close(); }
				catch (Throwable e) {}
			}
			else {
				break;
			}
		}
		return result;
	}

	public static void WakeLock(Context context) {
		Utile.WakeLock(context);
	}

	public static void UNLock() {
		Utile.WakeUnLock();
	}


	/**
	 * Created lazily and shared by the battery getters, GetBatteryTemp and the receiver
	 * registration. Each of them builds the same ACTION_BATTERY_CHANGED filter, so whichever runs
	 * first creates it.
	 */
	private static IntentFilter mBatteryChangedIntentFilter = null;
	/**
	 * Passing a null receiver to registerReceiver registers nothing and only returns the last
	 * sticky ACTION_BATTERY_CHANGED intent. EXTRA_LEVEL is returned as is and not divided by
	 * EXTRA_SCALE, so it is a percentage only when the scale is 100. Returns 0 on failure.
	 */
	public static int GetBatteryLevel(Activity currentActivity) {
		int level = 0;
		try {
			if (mBatteryChangedIntentFilter == null) {
				mBatteryChangedIntentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			}
			Intent batteryIntent = currentActivity.registerReceiver(null, mBatteryChangedIntentFilter);
			level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
		}
		catch (Throwable ex) {
			if (Utile.isDebug()) {
				Utile.LogError(TAG, "GetBatteryLevel, Exception: " + ex.toString());
			}
		}
		return level;
	}

	/**
	 * Counts both CHARGING and FULL as charging, so a full battery still on the charger reports
	 * true. Any other status, or a failure, gives false.
	 */
	public static boolean GetBatteryChargingState(Activity currentActivity) {
		boolean isCharging = false;
		try {
			if (mBatteryChangedIntentFilter == null) {
				mBatteryChangedIntentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			}
			Intent batteryIntent = currentActivity.registerReceiver(null, mBatteryChangedIntentFilter);
			int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
			isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
					status == BatteryManager.BATTERY_STATUS_FULL;
		}
		catch (Throwable ex) {
			if (Utile.isDebug()) {
				Utile.LogError(TAG, "GetBatteryChargingState, Exception: " + ex.toString());
			}
		}
		return isCharging;
	}


	/**
	 * Created and registered on the first registration call only. The game object name, last-sent
	 * level and last-sent status below are what OnReceiveBatteryInfo compares against and reports
	 * to.
	 */
	private static PowerConnectionReceiver mPowerConnectionReceiver = null;
	private static String mBatteryInfoGameObjectName = "";
	/**
	 * The level starts at 100 and the status at UNKNOWN, so the first broadcast always passes the
	 * send checks in OnReceiveBatteryInfo.
	 */
	private static int tempBatteryLevel = 100;
	private static int tempBatteryStatus = BatteryManager.BATTERY_STATUS_UNKNOWN;
	/**
	 * Each call replaces the target game object, but the receiver is created and registered only
	 * on the first call. Later calls, even with a different context, only redirect the messages.
	 * Because ACTION_BATTERY_CHANGED is sticky, registering delivers the current battery state
	 * right away.
	 */
	public static void OnRegiesterBatteryInfoReceiver(Context context, String gameObjectName) {
		if(Utile.isDebug()) {
			Utile.LogDebug(TAG, "OnRegiesterBatteryInfoReceiver, gameObjectName: " + gameObjectName);
		}
		try {
			mBatteryInfoGameObjectName = gameObjectName;
			/**
			 * 第一次需要注册广播
			 */
			if (mPowerConnectionReceiver == null) {
				mPowerConnectionReceiver = new PowerConnectionReceiver();
				if(mBatteryChangedIntentFilter == null) {
					mBatteryChangedIntentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
				}
				//注册监听
				context.registerReceiver(mPowerConnectionReceiver, mBatteryChangedIntentFilter);
			}
		}
		catch (Throwable ex) {
			if(Utile.isDebug()) {
				Utile.LogError(TAG, "OnRegiesterBatteryInfoReceiver, Exception: " + ex.toString());
			}
		}
	}

	/**
	 * One JSONObject is reused for every message, and each put overwrites the previous value for
	 * its key.
	 */
	private static JSONObject mBatteryInfoJson = null;
	/**
	 * Throttles battery updates to Unity. A message is sent when the status changes, when the
	 * level moves by 5 or more from the last sent level, when the level is 20 or 21 and differs
	 * from the cached level, or whenever the cached level is 100. With 60 cached, 56 is skipped
	 * while 55 is sent and cached; with 23 cached, 21 is sent. Nothing is sent until a game object
	 * name has been registered.
	 */
	public static void OnReceiveBatteryInfo(Context context, Intent intent) {
		if (mBatteryInfoGameObjectName == null || mBatteryInfoGameObjectName.isEmpty()) {
			if(Utile.isDebug()) {
				Utile.LogWarn(TAG, "OnReceiveBatteryInfo, gameObjectName is null or empty");
			}
			return;
		}
		try {
			int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
			int curlevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			boolean bSend = false;
			if(tempBatteryStatus == BatteryManager.BATTERY_STATUS_UNKNOWN || tempBatteryStatus != status) {
				/**
				 * 充电状态改变的时候，需要马上发送给Unity客户端
				 */
				tempBatteryStatus = status;
				bSend = true;
			}
			// && binds tighter than ||, so the last term reads as (level is 20 or 21) and the
			// level differs from the cached one. While the cached level is 100, every broadcast
			// passes this check.
			if(tempBatteryLevel == 100 || Math.abs(tempBatteryLevel - curlevel) >= 5 || (curlevel == 20 || curlevel == 21) && tempBatteryLevel != curlevel) {
				/**
				 * 电量变化达到5%或到达20%/21%时通知，并缓存当前电量
				 */
				tempBatteryLevel = curlevel;
				bSend = true;
			}
			if(bSend) {
				String msg = null;
				try {
					if (mBatteryInfoJson == null) {
						mBatteryInfoJson = new JSONObject();
					}
					// Every field is stored as a string, so Unity receives values such as
					// "level":"55" rather than numbers. If a put fails partway, the JSON that is
					// sent can mix new values with ones left from an earlier message.
					mBatteryInfoJson.put("status", String.valueOf(status));
					mBatteryInfoJson.put("level", String.valueOf(curlevel));
					int maxLevel = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
					int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
					int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
					mBatteryInfoJson.put("scale", String.valueOf(maxLevel));
					mBatteryInfoJson.put("health", String.valueOf(health));
					mBatteryInfoJson.put("plugged", String.valueOf(plugged));
				} catch (Throwable e) {
					if (Utile.isDebug()) {
						Utile.LogError(TAG, "OnReceiveBatteryInfo, Exception: " + e.toString());
					}
				}
				if (mBatteryInfoJson != null) {
					msg = mBatteryInfoJson.toString();
				}
				if (msg == null) {
					msg = "";
				}
				// The message goes to the method OnReceiveBatteryInfo on the registered game
				// object. An empty string is sent only if the JSON object could not be created.
				UnityPlayer.UnitySendMessage(mBatteryInfoGameObjectName, "OnReceiveBatteryInfo", msg);
			}
		}
		catch (Throwable ex) {
			if(Utile.isDebug()) {
				Utile.LogError(TAG, "OnReceiveBatteryInfo, Exception: " + ex.toString());
			}
		}
	}


	public static String GetDataPath() {
		return Utile.GetDataPath();
	}
	public static String GetDataAbsolutePath() {
		return Utile.GetDataAbsolutePath();
	}
	public static String GetSDPath() {
		return Utile.GetSDPath();
	}
	public static String GetSDAbsolutePath() {
		return Utile.GetSDAbsolutePath();
	}

	/**
	 * Reports the data partition as a pipe-separated key:value string, such as
	 * "state:|path:/data|absolutePath:/data|availableBytes:1073741824|totalBytes:8589934592".
	 * state is never set for this partition, so it is always empty. On failure the string is
	 * "state:|throwable:" followed by the exception text.
	 */
	public static String GetDataStatFs() {
		String state = "";
		String path = "";
		String absolutePath = "";
		long availableBytes = 0;
		long totalBytes = 0;
		String throwable = "";
		boolean ret = false;
		try {
			File dir = Environment.getDataDirectory();
			path = dir.getPath();
			absolutePath = dir.getAbsolutePath();
			StatFs statFs = new StatFs(path);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				/**
				 * API 18
				 */
				availableBytes = statFs.getAvailableBytes();
				totalBytes = statFs.getTotalBytes();
			} else {
				long blockSize = statFs.getBlockSize();
				long availableBlocks = statFs.getAvailableBlocks();
				availableBytes = availableBlocks * blockSize;
				totalBytes = statFs.getBlockCount() * blockSize;
			}
			ret = true;
		}
		catch (Throwable e) {
			if (Utile.isDebug()) {
				Utile.LogError(TAG, "GetDataStatFs, Throwable: " + e.toString());
			}
			throwable = e.toString();
		}

		String stat = "";
		if(ret) {
			stat = "state:" + state;
			stat = stat + "|" + "path:" + path;
			stat = stat + "|" + "absolutePath:" + absolutePath;
			stat = stat + "|" + "availableBytes:" + availableBytes;
			stat = stat + "|" + "totalBytes:" + totalBytes;
		}
		else {
			stat = "state:" + state;
			stat = stat + "|" + "throwable:" + throwable;
		}
		if (Utile.isDebug()) {
			Utile.LogDebug(TAG, "GetDataStatFs, stat: " + stat);
		}
		return stat;
	}

	/**
	 * Same format as GetDataStatFs, but for external storage and with state taken from
	 * getExternalStorageState. Sizes are read only when the state is mounted. Otherwise the
	 * failure form is used with an empty throwable, such as "state:removed|throwable:".
	 */
	public static String GetSDStatFs() {
		String state = "";
		String path = "";
		String absolutePath = "";
		long availableBytes = 0;
		long totalBytes = 0;
		String throwable = "";
		boolean ret = false;
		try {
			state = Environment.getExternalStorageState();
			if (state.equals(Environment.MEDIA_MOUNTED)) {
				File dir = Environment.getExternalStorageDirectory();
				path = dir.getPath();
				absolutePath = dir.getAbsolutePath();
				StatFs statFs = new StatFs(path);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
					/**
					 * API 18
					 */
					availableBytes = statFs.getAvailableBytes();
					totalBytes = statFs.getTotalBytes();
				} else {
					long blockSize = statFs.getBlockSize();
					long availableBlocks = statFs.getAvailableBlocks();
					availableBytes = availableBlocks * blockSize;
					totalBytes = statFs.getBlockCount() * blockSize;
				}
				ret = true;
			}
		}
		catch (Throwable e) {
			if (Utile.isDebug()) {
				Utile.LogError(TAG, "GetSDStatFs, Throwable: " + e.toString());
			}
			throwable = e.toString();
		}

		String stat = "";
		if(ret) {
			stat = "state:" + state;
			stat = stat + "|" + "path:" + path;
			stat = stat + "|" + "absolutePath:" + absolutePath;
			stat = stat + "|" + "availableBytes:" + availableBytes;
			stat = stat + "|" + "totalBytes:" + totalBytes;
		}
		else {
			stat = "state:" + state;
			stat = stat + "|" + "throwable:" + throwable;
		}
		if (Utile.isDebug()) {
			Utile.LogDebug(TAG, "GetSDStatFs, stat: " + stat);
		}
		return stat;
	}




	public static String GetLogcat(boolean isold, String fileName) {
		return Utile.getLogcat(isold, fileName);
	}

	/**
	 * Returns without doing anything if the address or either callback name is null or empty.
	 * Otherwise it gives the address and timeout to an InetAddressChecker, sets the Unity callback
	 * target on it and calls check().
	 */
	public static void CheckInetAddressReachableAsync(Context context, String address, int timeout,
													  String gameObjectName, String methodName) {
		if (address == null || address.isEmpty()
				|| gameObjectName == null || gameObjectName.isEmpty() || methodName == null || methodName.isEmpty()) {
			return;
		}

		InetAddressChecker checker = new InetAddressChecker(context, address, timeout);
		checker.SetUnityGameObjectName(gameObjectName);
		checker.SetUnityGameObjectMethodName(methodName);
		checker.check();
	}

	/**
	 * Runs the command on a new named thread so the caller is not blocked. exec(String) splits the
	 * command on whitespace and runs no shell, so pipes and quoting are not interpreted. Only
	 * standard output is collected, with "\n" after each line, so output "a\nb" comes back as
	 * "a\nb\n". The process is destroyed once reading ends. The callback gets whatever was read,
	 * possibly an empty string, and is skipped if either callback name is missing.
	 */
	public static void RuntimeExecAsync(final Context context, final String command, final String callbackGameObjectName, final String callbackMethodName) {
		Thread thread = new Thread() {
			@Override
			public void run() {
				StringBuffer stringBuffer = new StringBuffer();
				Process process = null;
				try {
					process = Runtime.getRuntime().exec(command);
					BufferedReader stdInput = new BufferedReader(
							new InputStreamReader(process.getInputStream()));
					String line;
					while ((line = stdInput.readLine()) != null) {
						stringBuffer.append(line);
						stringBuffer.append("\n");
					}
				} catch (Throwable e) {
					if (Utile.isDebug()) {
						Utile.LogWarn(TAG, "RuntimeExecAsync, command: " + command + ", error: " + e.toString());
					}
				}
				if (process != null) {
					process.destroy();
				}
				String result = stringBuffer.toString();

				if (callbackGameObjectName != null && !callbackGameObjectName.isEmpty()
						&& callbackMethodName != null && !callbackMethodName.isEmpty()) {
					UnityPlayer.UnitySendMessage(callbackGameObjectName, callbackMethodName, result);
				}
			}
		};
		thread.setName("AndroidUtile-RuntimeExecAsync");
		thread.start();
	}

	/**
	 * Name shared by the client and server helpers. ConnectLocalSocket and ConnectServerSocket
	 * both overwrite it.
	 */
	static String SOCKET_ADDRESS = "perfsdkmon";
	static LocalSocket localSocket = new LocalSocket();
	public static boolean ConnectLocalSocket(String servername) {
		try {
			SOCKET_ADDRESS = servername;
			// One shared LocalSocket is used for the whole process. Once connected, later calls
			// return true without connecting again, even when servername is different, until
			// closeLocalSocket replaces it with a new one.
			if(!localSocket.isConnected()) {
				localSocket.connect(new LocalSocketAddress(SOCKET_ADDRESS));
			}
			return true;
		} catch (IOException e) {
			if(Utile.isDebug()) {
				Utile.LogError(TAG, "localSocket:ConnectLocalSocket,error" + e.toString());
			}
		}
		return false;
	}
	/**
	 * Writes str encoded with the platform default charset. Returns false when the socket is not
	 * connected or the write fails, and true once the bytes are handed to the stream. No length
	 * prefix or delimiter is added, so the reader must split messages itself.
	 */
	public static boolean writeLocalSocket(String str) throws IOException{
		try {
			if(localSocket.isConnected()) {
				OutputStream ostream = localSocket.getOutputStream();
				ostream.write(str.getBytes());
				return true;
			}
		} catch (IOException e) {
			if(Utile.isDebug()) {
				Utile.LogWarn(TAG, "localSocket:writeLocalSocket,error" + e.toString());
			}
		}
		return false;
	}
	/**
	 * Closes the shared client socket and replaces it with a new, unconnected one, so the next
	 * ConnectLocalSocket connects afresh. If close throws, the replacement is skipped.
	 */
	public static void closeLocalSocket(String str) {
		try {
			if(localSocket!=null) {
				localSocket.close();
				localSocket = new LocalSocket();
			}
		}   catch (IOException e) {
		}
	}
	/**
	 * serverSocket holds the listening socket and receiveSocket holds the connection it last
	 * accepted. LOCALSERVER_BUFFER_SIZE is applied to both buffers of that connection.
	 */
	static LocalServerSocket serverSocket;
	static LocalSocket receiveSocket = new LocalSocket();
	static int LOCALSERVER_BUFFER_SIZE = 2048;
	/**
	 * Rebinds the server under name, closing any previous listener first so the name is free.
	 * LocalServerSocket(String) binds in the Linux abstract namespace. accept() blocks the calling
	 * thread until a client connects, so this method does not return before then. Returns false if
	 * binding or accepting fails.
	 */
	public static boolean ConnectServerSocket(String name) {
		SOCKET_ADDRESS = name;
		try {
			if(serverSocket != null) {
				serverSocket.close();
			}
			serverSocket = new LocalServerSocket(name);
		} catch (IOException e) {
			if(Utile.isDebug()) {
				Utile.LogError(TAG, "localSocket:ConnectServerSocket2,error" + e.toString());
			}
			return false;
		}
		try {
			receiveSocket = serverSocket.accept();
			receiveSocket.setReceiveBufferSize(LOCALSERVER_BUFFER_SIZE);
			receiveSocket.setSendBufferSize(LOCALSERVER_BUFFER_SIZE);
			return true;
		}catch (IOException e) {
			if(Utile.isDebug()) {
				Utile.LogError(TAG, "localSocket:ConnectServerSocket4,error" + e.toString());
			}
		}

		return false;
	}

	public static String getTelModel() {
		String tmodel = "";
		try {
			tmodel = Build.MODEL;
		} catch (Throwable e) {
			if(Utile.isDebug()) {
				Utile.LogError(TAG, "localSocket:getTelModel,error" + e.toString());
			}
		}
		return tmodel;
	}

	public static String getManufacturer() {
		String tManufacturer = "";
		try {
			tManufacturer = Build.MANUFACTURER;
		} catch (Throwable e) {
			if(Utile.isDebug()) {
				Utile.LogError(TAG, "localSocket:getManufacturer,error" + e.toString());
			}
		}
		return tManufacturer;
	}

	/**
	 * Returns the id of whichever thread calls it, narrowed to int. It equals the main thread's id
	 * only when called on the main thread.
	 */
	public static int getMainThreadID() {
		int threadid = 0;
		try {

			threadid = (int) Thread.currentThread().getId();
		} catch (Throwable e) {
			if(Utile.isDebug()) {
				Utile.LogError(TAG, "localSocket:getMainThreadID,error" + e.toString());
			}
		}
		return threadid;
	}

	public static String TictacInit(final Activity currentActivity, String savePath, String fileName,
									boolean recordAudio,
									String avatarPath, String avatarFramePath,
									String nationalFlagPath, String badgePath, String userNickname,
									String sharedLibraryUrl
	) {
		// TictacInit and TictacDownLoad copy the current Utile debug flag into the Tictac
		// singleton before delegating. The other Tictac wrappers delegate without doing so.
		Tictac.getInstance().SetDebug(Utile.isDebug());
		return Tictac.getInstance().TictacInit(currentActivity, savePath, fileName, recordAudio,
				avatarPath, avatarFramePath,
				nationalFlagPath, badgePath, userNickname,
				sharedLibraryUrl);
	}
	public static void TictacDownLoad(Activity currentActivity, String url) {
		Tictac.getInstance().SetDebug(Utile.isDebug());
		Tictac.getInstance().TictacDownLoad(currentActivity, url);
	}
	public static void TictacStart(Activity currentActivity) {
		Tictac.getInstance().TictacStart(currentActivity);
	}
	public static void TictacCapture(Activity currentActivity, int prevSeconds) {
		Tictac.getInstance().TictacCapture(currentActivity, prevSeconds);
	}
	public static void TictacFinish(Activity currentActivity) {
		Tictac.getInstance().TictacFinish(currentActivity);
	}
	public static void TictacCancel(Activity currentActivity) {
		Tictac.getInstance().TictacCancel(currentActivity);
	}
	public static void TictacPreRequestScreenCapturingPermission(Activity currentActivity) {
		Tictac.getInstance().TictacPreRequestScreenCapturingPermission(currentActivity);
	}


	/**
	 * Lists files directly in videoPath whose extension after the last dot is exactly ".mp4". The
	 * match is case-sensitive, and a name that starts with its only dot, such as ".mp4", is
	 * rejected. Empty files are skipped. Each remaining file adds "name|duration&" with the
	 * duration in milliseconds as text, such as "a.mp4|15320&b.mp4|8000&". A file whose metadata
	 * cannot be read is left out.
	 */
	public static String getVideoDuration(final Activity currentActivity, String videoPath) {
		String val = "";
		try {
			FilenameFilter fileNameFilter = new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					if (name.lastIndexOf('.') > 0) {
						int lastIndex = name.lastIndexOf('.');
						String extension = name.substring(lastIndex);
						if (extension.equals(".mp4")) {
							return true;
						}
					}
					return false;
				}
			};
			File file = new File(videoPath);
			// If videoPath is not a readable directory, videoFiles is null. The exception is caught and
			// an empty string is returned.
			File[] videoFiles = file.listFiles(fileNameFilter);
			for (int i = 0; i < videoFiles.length; i++) {

				if (videoFiles[i].isFile() && videoFiles[i].length() > 0) {
					String duration = "";
					try {
						MediaMetadataRetriever media = new MediaMetadataRetriever();
						media.setDataSource(videoFiles[i].getAbsolutePath());
						duration = media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
						media.release();
						val = val + videoFiles[i].getName() + "|" + duration + "&";
					} catch (Throwable e1) {
					}
				}
			}
		} catch (Throwable e1) {
			if(Utile.isDebug()) {
				Utile.LogError(TAG, "getVideoDuration,error save img" + e1.toString());
			}
		}
		return val;
	}
	/**
	 * First writes a JPEG thumbnail next to the video as videoPath + ".jpg" at quality 100. It
	 * then inserts a MediaStore video row whether or not the thumbnail step worked. Width and
	 * height default to 640 and duration to 0 when metadata is missing.
	 */
	public static void updateVideo(final Activity currentActivity, String videoPath, String mineType, String thumbnailPath) {
		//获得图片
		int duration = 0;
		int width = 640;
		int height = 640;
		if (videoPath != null) {
			try {
				MediaMetadataRetriever media = new MediaMetadataRetriever();
				media.setDataSource(videoPath);
				try {
					// The three parses share one catch, so the first failure leaves the later
					// fields at their defaults. A missing duration (parseInt(null) throws
					// NumberFormatException) keeps width and height at 640 even when they were
					// available.
					String _duration = media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
					duration = Integer.parseInt(_duration);
					String _width = media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
					width = Integer.parseInt(_width);
					String _height = media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
					height = Integer.parseInt(_height);
				} catch (NumberFormatException e) {
				}
				// getFrameAtTime() with no time picks a representative frame. If it returns null,
				// compress throws and the thumbnail step ends, but the MediaStore insert below
				// still runs.
				Bitmap bitmap = media.getFrameAtTime();
				File filebitmap = new File(videoPath + ".jpg");
				FileOutputStream out = new FileOutputStream(filebitmap);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.flush();
				out.close();
			} catch (Throwable e1) {
				if(Utile.isDebug()) {
					Utile.LogError(TAG, "updateVideo,error save img" + e1.toString());
				}
			}
		}
		//保存到相册
		if (videoPath != null) {
			try {
				File file = new File(videoPath);
				ContentResolver contentResolver = currentActivity.getContentResolver();
				// The row is stamped with the current time, not with the file's own timestamps.
				ContentValues values = getVideoContentValues(currentActivity, file, System.currentTimeMillis(), duration, width, height);
				contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
			} catch (Throwable e1) {
				if(Utile.isDebug()) {
					Utile.LogError(TAG, "updateVideo,save xiangce error" + e1.toString());
				}
			}
		}
	}
	/**
	 * Builds the MediaStore row with the MIME type fixed to video/mp4 regardless of the file. A
	 * duration of 0 or less leaves the DURATION column out, and width and height are added only
	 * above API 16.
	 */
	public static ContentValues getVideoContentValues(Context context, File file, long timeMillis, int duration, int width, int height) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Video.Media.TITLE, file.getName());
		values.put("_display_name", file.getName());
		values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
		values.put(MediaStore.Video.Media.DATE_TAKEN, timeMillis);
		values.put(MediaStore.Video.Media.DATE_MODIFIED, timeMillis);
		values.put(MediaStore.Video.Media.DATE_ADDED, timeMillis);
		values.put(MediaStore.Video.Media.DATA, file.getAbsolutePath());
		values.put(MediaStore.Video.Media.SIZE, file.length());
		if (duration > 0) {
			values.put(MediaStore.Video.Media.DURATION, Long.valueOf(duration));
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
			values.put(MediaStore.MediaColumns.WIDTH, Long.valueOf(width));
			values.put(MediaStore.MediaColumns.HEIGHT, Long.valueOf(height));
		}
		return values;
	}
	/**
	 * Inserts an image row for the file and also broadcasts a media-scanner request for it. Both
	 * steps share one try, so a failed insert also skips the broadcast.
	 */
	public static void udpateMedia(final Activity currentActivity, String mediaPath) {
		try {
			File file = new File(mediaPath);
			ContentResolver contentResolver = currentActivity.getContentResolver();
			ContentValues values = getImageContentValues(currentActivity, file, System.currentTimeMillis());
			contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

			Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			scanIntent.setData(Uri.fromFile(file));
			currentActivity.sendBroadcast(scanIntent);
		} catch (Throwable e1) {
			if(Utile.isDebug()) {
				Utile.LogError(TAG, "updateVideo,error" + e1.toString());
			}
		}
	}





	/**
	 * The MIME type is fixed to image/jpeg and the orientation to 0. The Video.Media DATA and SIZE
	 * keys are the shared MediaColumns names _data and _size, so they fill the same columns in the
	 * images table.
	 */
	public static ContentValues getImageContentValues(Context context, File file, long timeMillis) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, file.getName());
		values.put("_display_name", file.getName());
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.Images.Media.DATE_TAKEN, timeMillis);
		values.put(MediaStore.Images.Media.DATE_MODIFIED, timeMillis);
		values.put(MediaStore.Images.Media.DATE_ADDED, timeMillis);
		values.put(MediaStore.Images.Media.ORIENTATION, Integer.valueOf(0));
		values.put(MediaStore.Video.Media.DATA, file.getAbsolutePath());
		values.put(MediaStore.Video.Media.SIZE,  file.length());
		return values;
	}


	/**
	 * Gets a package's storage use through the hidden PackageManager.getPackageSizeInfo, found by
	 * reflection. The result arrives later in the observer, which sends
	 * "cache|data|code|externalCache|externalData|externalCode" in megabytes to OnReceivePkgSize,
	 * such as "12|48|95|0|0|0". If the method cannot be found or invoked, an empty string is sent
	 * right away. A missing game object name or a null package name returns with no message.
	 */
	public static void GetPackageTotalSize(final Activity activity, final String pkgName, final String gameObjectName) {
		if (gameObjectName == null || gameObjectName.isEmpty()) {
			if(Utile.isDebug()) {
				Utile.LogWarn(TAG, "GetPacakgeTotalSize, gameObjectName is null or empty");
			}
			return;
		}
		final String mGameObjectName = gameObjectName;

		if(pkgName == null) {
			return;
		}
		PackageManager pm = activity.getPackageManager();
		try {
			Method getPackageSizeInfo = pm.getClass().getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);
			getPackageSizeInfo.invoke(pm, pkgName, new IPackageStatsObserver.Stub() {
				@Override
				public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) {
					try {
						// Each byte count is scaled to megabytes in float and rounded, so any size
						// under 0.5 MB shows as 0.
						long cacheSize = Math.round(pStats.cacheSize * (1.0f / (1024.0f * 1024.0f)));
						long dataSize = Math.round(pStats.dataSize * (1.0f / (1024.0f * 1024.0f)));
						long codeSize = Math.round(pStats.codeSize * (1.0f / (1024.0f * 1024.0f)));
						long externalCacheSize = Math.round(pStats.externalCacheSize * (1.0f / (1024.0f * 1024.0f)));
						long externalDataSize = Math.round(pStats.externalDataSize * (1.0f / (1024.0f * 1024.0f)));
						long externalCodeSize = Math.round(pStats.externalCodeSize * (1.0f / (1024.0f * 1024.0f)));
						String msg = cacheSize + "|" + dataSize + "|" + codeSize
								+ "|" + externalCacheSize + "|" + externalDataSize + "|" + externalCodeSize;
						UnityPlayer.UnitySendMessage(mGameObjectName, "OnReceivePkgSize", msg);

					} catch (Throwable e) {
						UnityPlayer.UnitySendMessage(mGameObjectName, "OnReceivePkgSize", "");
						if(Utile.isDebug()) {
							Utile.LogError(TAG, "GetPacakgeTotalSize:onGetStatsCompleted,error" + e.toString());
						}
					}
				}
			});
		} catch (Throwable ee) {
			UnityPlayer.UnitySendMessage(mGameObjectName, "OnReceivePkgSize", "");
			if(Utile.isDebug()) {
				Utile.LogError(TAG, "GetPacakgeTotalSize,error" + ee.toString());
			}
		}
	}

	public static boolean IsWIFIConnected() {
		return NetworkStateReceiver.isWIFIConnected();
	}
	public static boolean IsMobileConnected() {
		return NetworkStateReceiver.isMobileConnected();
	}
	public static boolean IsVPNConnected() {
		return NetworkStateReceiver.isVPNConnected();
	}

	/**
	 * Keeps the callbacks given to NetworkStateReceiver, so each game object and method pair is
	 * registered once and the exact instance can be found again for removal.
	 */
	private static List<NetworkStateChangedCallback> mNetworkStateChangedCallbackList = new ArrayList<NetworkStateChangedCallback>();
	/**
	 * Ignores null or empty names. Existing entries are compared by content: a duplicate pair does
	 * nothing, and a new pair is stored and added as a listener.
	 */
	public static void RegisterNetworkStateChangedCallback(Context context, String callbackGameObjectName, String callbackMethodName) {
		if (callbackGameObjectName == null || callbackGameObjectName.isEmpty()
				|| callbackMethodName == null || callbackMethodName.isEmpty()) {
			return;
		}

		boolean isFind = false;
		for (int i = 0;i < mNetworkStateChangedCallbackList.size();i++) {
			NetworkStateChangedCallback callback = mNetworkStateChangedCallbackList.get(i);
			if (callback.GetGameObjectName().contentEquals(callbackGameObjectName)
					&& callback.GetMethodName().contentEquals(callbackMethodName)) {
				isFind = true;
				break;
			}
		}
		if (!isFind) {
			NetworkStateChangedCallback callback = new NetworkStateChangedCallback(callbackGameObjectName, callbackMethodName);
			mNetworkStateChangedCallbackList.add(callback);
			/**
			 * 注册新回调
			 */
			NetworkStateReceiver.AddListener(callback);
		}
	}

	/**
	 * Finds the stored callback with the same game object and method names and removes that same
	 * instance from both the list and NetworkStateReceiver. An unknown pair does nothing.
	 */
	public static void UnRegisterNetworkStateChangedCallback(Context context, String callbackGameObjectName, String callbackMethodName) {
		if (callbackGameObjectName == null || callbackGameObjectName.isEmpty()
				|| callbackMethodName == null || callbackMethodName.isEmpty()) {
			return;
		}

		NetworkStateChangedCallback callback = null;
		for (int i = 0;i < mNetworkStateChangedCallbackList.size();i++) {
			NetworkStateChangedCallback tempCallback = mNetworkStateChangedCallbackList.get(i);
			if (tempCallback.GetGameObjectName().contentEquals(callbackGameObjectName)
					&& tempCallback.GetMethodName().contentEquals(callbackMethodName)) {
				callback = tempCallback;
				break;
			}
		}
		if (callback != null) {
			mNetworkStateChangedCallbackList.remove(callback);
			/**
			 * 取消回调
			 */
			NetworkStateReceiver.RemoveListener(callback);
		}
	}

	/**
	 * Sends a GET to url on a new thread and passes the response body to the Unity callback, or an
	 * empty string on any failure. parametersJson may carry connectTimeout in milliseconds and
	 * charsetName, both as strings, for example {"connectTimeout":"5000","charsetName":"UTF-8"}.
	 * Malformed JSON is logged and the request goes on with defaults. A non-numeric connectTimeout
	 * also stops parsing before charsetName is read. Redirects are not followed, so a 3xx reply is
	 * treated as the final response.
	 */
	public static void HttpVerify(Context context, final String url, final String parametersJson,
								  final String callbackGameObjectName, final String callbackMethodName) {
		if (url == null || url.isEmpty()) {
			return;
		}

		Thread thread = new Thread() {
			@Override
			public void run() {
				HttpURLConnection connection = null;
				String result = "";
				int connectTimeout = 0;
				try {
					String charsetName = "";
					if (parametersJson != null && !parametersJson.isEmpty()) {
						try {
							JSONObject jsonObject = new JSONObject(parametersJson);
							Map<String, Object> parameters = Utils.jsonToMap(jsonObject);
							if (parameters.containsKey("connectTimeout")) {
								String strConnectTimeout = (String)parameters.get("connectTimeout");
								if (strConnectTimeout != null && !strConnectTimeout.isEmpty()) {
									connectTimeout = Integer.parseInt(strConnectTimeout);
									if(Utile.isDebug()) {
										Utile.LogDebug(TAG, "HttpVerify, url: " + url + ", parametersJson, connectTimeout: " + connectTimeout);
									}
								}
							}
							if (parameters.containsKey("charsetName")) {
								String strCharsetName = (String)parameters.get("charsetName");
								if (strCharsetName != null && !strCharsetName.isEmpty()) {
									charsetName = strCharsetName;
									if(Utile.isDebug()) {
										Utile.LogDebug(TAG, "HttpVerify, url: " + url + ", parametersJson, charsetName: " + charsetName);
									}
								}
							}
						} catch (Throwable e) {
							if(Utile.isDebug()) {
								Utile.LogWarn(TAG, "HttpVerify, url: " + url + ", parametersJson Exception: " + e.toString());
							}
						}
					}

					URL serverUrl = new URL(url);
					connection = (HttpURLConnection) serverUrl.openConnection();
					// A value of 0 means no timeout was given, so the connection's own default
					// applies. Only the connect timeout is set, not the read timeout.
					if (connectTimeout > 0) {
						connection.setConnectTimeout(connectTimeout);
					}
					connection.setRequestMethod("GET");
					connection.setRequestProperty("Content-type", "application/json");
					connection.setInstanceFollowRedirects(false);
					connection.connect();
					int responseCode = connection.getResponseCode();
					if(Utile.isDebug()) {
						Utile.LogDebug(TAG, "HttpVerify, url: " + url + ", responseCode: " + responseCode);
					}
					result = getHttpConnectionResult(connection, charsetName);
				}
				catch (Throwable e) {
					if(Utile.isDebug()) {
						Utile.LogWarn(TAG, "HttpVerify, url: " + url + ", connection Exception: " + e.toString());
					}
				}
				if (connection != null) {
					try {
						connection.disconnect();
					} catch (Throwable e) {
						if(Utile.isDebug()) {
							Utile.LogWarn(TAG, "HttpVerify, url: " + url + ", disconnect Exception: " + e.toString());
						}
					}
				}
				if(Utile.isDebug()) {
					Utile.LogDebug(TAG, "HttpVerify, url: " + url + ", result: " + result);
				}

				// The callback fires whether or not the request worked, so Unity must treat an
				// empty string as failure.
				if (callbackGameObjectName != null && !callbackGameObjectName.isEmpty()
						&& callbackMethodName != null && !callbackMethodName.isEmpty()) {
					UnityPlayer.UnitySendMessage(callbackGameObjectName, callbackMethodName, result);
				}
			}
		};
		thread.setName("AndroidUtile-HttpVerify");
		thread.start();
	}

	/**
	 * HTTPS variant. The request goes to url but sends hostName as the Host header, and the
	 * certificate is checked against hostName instead of the URL's host, so url may use an address
	 * other than hostName. A non-https url fails the HttpsURLConnection cast, and the callback
	 * then gets an empty string. Parameters are parsed as in HttpVerify, and redirects follow the
	 * connection's default.
	 */
	public static void HttpsVerify(Context context, final String url, final String hostName, final String parametersJson,
								   final String callbackGameObjectName, final String callbackMethodName) {
		if (url == null || url.isEmpty() || hostName == null || hostName.isEmpty()) {
			return;
		}

		Thread thread = new Thread() {
			@Override
			public void run() {
				HttpsURLConnection connection = null;
				String result = "";
				int connectTimeout = 0;
				try {
					String charsetName = "";
					if (parametersJson != null && !parametersJson.isEmpty()) {
						try {
							JSONObject jsonObject = new JSONObject(parametersJson);
							Map<String, Object> parameters = Utils.jsonToMap(jsonObject);
							if (parameters.containsKey("connectTimeout")) {
								String strConnectTimeout = (String)parameters.get("connectTimeout");
								if (strConnectTimeout != null && !strConnectTimeout.isEmpty()) {
									connectTimeout = Integer.parseInt(strConnectTimeout);
									if(Utile.isDebug()) {
										Utile.LogDebug(TAG, "HttpsVerify, url: " + url + ", hostName: " + hostName + ", parametersJson, connectTimeout: " + connectTimeout);
									}
								}
							}
							if (parameters.containsKey("charsetName")) {
								String strCharsetName = (String)parameters.get("charsetName");
								if (strCharsetName != null && !strCharsetName.isEmpty()) {
									charsetName = strCharsetName;
									if(Utile.isDebug()) {
										Utile.LogDebug(TAG, "HttpsVerify, url: " + url + ", hostName: " + hostName + ", parametersJson, charsetName: " + charsetName);
									}
								}
							}
						} catch (Throwable e) {
							if(Utile.isDebug()) {
								Utile.LogWarn(TAG, "HttpsVerify, url: " + url + ", hostName: " + hostName + ", parametersJson Exception: " + e.toString());
							}
						}
					}

					URL serverUrl = new URL(url);
					connection = (HttpsURLConnection) serverUrl.openConnection();
					if (connectTimeout > 0) {
						connection.setConnectTimeout(connectTimeout);
					}
					connection.setRequestProperty("Host", hostName);
					// 用给定的hostName校验证书，而不是URL中的主机
					connection.setHostnameVerifier(new HostnameVerifier() {
						@Override
						public boolean verify(String peerHostname, SSLSession session) {
							// Returning false makes connect() throw, which lands in the catch
							// below and leaves the result empty. In debug mode the outcome is
							// logged with both host names.
							boolean ret = HttpsURLConnection.getDefaultHostnameVerifier().verify(hostName, session);
							if(Utile.isDebug()) {
								Utile.LogDebug(TAG, "HttpsVerify, url: " + url + ", hostName: " + hostName + ", verify: " + peerHostname + ", replaced: " + hostName + ", ret: " + ret);
							}
							return ret;
						}
					});
					connection.connect();
					int responseCode = connection.getResponseCode();
					if(Utile.isDebug()) {
						Utile.LogDebug(TAG, "HttpsVerify, url: " + url + ", hostName: " + hostName + ", responseCode: " + responseCode);
					}
					result = getHttpConnectionResult(connection, charsetName);
				}
				catch (Throwable e) {
					if(Utile.isDebug()) {
						Utile.LogWarn(TAG, "HttpsVerify, url: " + url + ", hostName: " + hostName + ", connection Exception: " + e.toString());
					}
				}
				if (connection != null) {
					try {
						connection.disconnect();
					} catch (Throwable e) {
						if(Utile.isDebug()) {
							Utile.LogWarn(TAG, "HttpsVerify, url: " + url + ", hostName: " + hostName + ", disconnect Exception: " + e.toString());
						}
					}
				}
				if(Utile.isDebug()) {
					Utile.LogDebug(TAG, "HttpsVerify, url: " + url + ", hostName: " + hostName + ", result: " + result);
				}

				if (callbackGameObjectName != null && !callbackGameObjectName.isEmpty()
						&& callbackMethodName != null && !callbackMethodName.isEmpty()) {
					UnityPlayer.UnitySendMessage(callbackGameObjectName, callbackMethodName, result);
				}
			}
		};
		thread.setName("AndroidUtile-HttpsVerify");
		thread.start();
	}

	/**
	 * Reads the body line by line and appends "\n" after each line, so a non-empty body always
	 * ends with a newline. An empty charsetName uses the platform default. For error statuses
	 * getInputStream throws, so error bodies are not read and the result is empty. An unsupported
	 * charset also gives an empty result.
	 */
	public static String getHttpConnectionResult(HttpURLConnection connection, String charsetName) {
		StringBuffer stringBuffer = new StringBuffer();
		try {
			InputStream inputStream = connection.getInputStream();
			InputStreamReader inputStreamReader;
			if (charsetName != null && !charsetName.isEmpty()) {
				inputStreamReader = new InputStreamReader(inputStream, charsetName);
			}
			else {
				inputStreamReader = new InputStreamReader(inputStream);
			}
			BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				stringBuffer.append(line);
				stringBuffer.append("\n");
			}
		} catch (Throwable e) {
			if(Utile.isDebug()) {
				Utile.LogWarn(TAG, "getHttpConnectionResult, read buffer error: " + e.toString());
			}
		}
		return stringBuffer.toString();
	}

	public static Uri GetFileUri(Activity activity, File file) {
		Uri uri = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
		}
		else {
			uri = Uri.fromFile(file);
		}
		return uri;
	}

	/**
	 * Reports the battery temperature, not a CPU sensor reading; see GetBatteryTemp.
	 */
	public static float GetDeviceTemperature(Activity activity) {
		return GetBatteryTemp(activity);
	}

	/**
	 * CPU温度类型模版
	 */
	static String[] CPUTypeTemplate = {
			"mtktscpu",
			"tsens_tz_sensor",
			"exynos",
			"cluster0"
	};
	/**
	 * Counts the thermal_zoneN entries, then reads zones 0..count-1 by index and takes the first
	 * whose type exactly equals one of the CPUTypeTemplate names. Values above 150 are read as
	 * millidegrees, so 56000 gives 56.0 while 56 stays 56.0. A negative reading leaves -1. Returns
	 * -1 when no zone matches or when any read or parse fails.
	 */
	public static float GetCpuTempByReadTempFile() {
		float temp = -1;
		try {
			File dir = new File("/sys/class/thermal/");
			File[] files = dir.listFiles(new FileFilter() {
				@Override
				public boolean accept(File file) {
					return Pattern.matches("thermal_zone[0-9]+", file.getName());
				}
			});
			//找到files中为cpu的温度文件
			String type = null;
			boolean bCheck = false;
			int SIZE = files.length;
			for (int i = 0; i < SIZE; i++) {
				BufferedReader br = new BufferedReader(new FileReader("/sys/class/thermal/thermal_zone" + i + "/type"));
				String line = br.readLine();
				if (line != null) {
					type = line;
				}
				for (int j = 0; j < CPUTypeTemplate.length; j++) {
					if (type.equals(CPUTypeTemplate[j])) {
						br.close();
						br = new BufferedReader(new FileReader("/sys/class/thermal/thermal_zone" + i + "/temp"));
						line = br.readLine();
						if (line == null) {
							// An empty temp file moves on to the next template name instead of
							// ending the search for this zone.
							continue;
						}
						//有的温度文件中的数据缺少小数点，例如 56 代表的是56摄氏度；有的则如 56000等于56摄氏度
						long temperature = Long.parseLong(line);
						if (temperature >= 0) {
							if (temperature > 150) temp = temperature / 1000.0f;
							else temp = temperature / 1.0f;
						}
						bCheck = true;
					}
					if (bCheck == true) {
						break;
					}
				}
				if (bCheck == true) {
					br.close();
					break;
				}
				br.close();
			}
			return temp;
		} catch (FileNotFoundException fnfe) {
			if(Utile.isDebug()) {
				Utile.LogWarn(TAG, "GetCpuTempByReadTempFile, FileNotFoundException " + fnfe);
			}
		} catch (Exception e) {
			if(Utile.isDebug()) {
				Utile.LogWarn(TAG, "GetCpuTempByReadTempFile, Exception " + e);
			}
		}
		return temp;
	}

	/**
	 * EXTRA_TEMPERATURE is in tenths of a degree Celsius, so 312 becomes 31.2. A missing extra
	 * reads as 0 and gives 0.0. The result is -1 only when the sticky intent cannot be read.
	 */
	public static float GetBatteryTemp(Activity currentActivity) {
		float temp = -1.0f;
		try {
			if (mBatteryChangedIntentFilter == null) {
				mBatteryChangedIntentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			}
			Intent batteryIntent = currentActivity.registerReceiver(null, mBatteryChangedIntentFilter);
			int temperature = batteryIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
			temp = temperature / 10.0f;
		}
		catch (Throwable ex) {
			if(Utile.isDebug()) {
				Utile.LogWarn(TAG, "GetBatteryTemp, Exception: " + ex.toString());
			}
		}

		return temp;
	}

	/**
	 * API 24 and up asks NotificationManager directly. API 19 to 23 calls the hidden
	 * AppOpsManager.checkOpNoThrow by reflection with the OP_POST_NOTIFICATION code, this app's
	 * uid and its package, and treats only MODE_ALLOWED as enabled. Below API 19, or if reflection
	 * fails, the result is false.
	 */
	public static boolean GetNotificationStatus(Activity currentActivity) {
		boolean isOpened = false;
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				NotificationManager manager = (NotificationManager) currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
				isOpened = manager.areNotificationsEnabled();
			} else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					String CHECK_OP_NO_THROW = "checkOpNoThrow";
					String OP_POST_NOTIFICATION = "OP_POST_NOTIFICATION";
					AppOpsManager mAppOps =(AppOpsManager)currentActivity.getSystemService(Context. APP_OPS_SERVICE);
					ApplicationInfo appInfo=currentActivity.getApplicationInfo();
					String pkg=currentActivity.getApplicationContext().getPackageName();
					int uid=appInfo.uid;
					try {
						Class appOpsClass = Class.forName(AppOpsManager.class.getName());
						Method checkOpNoThrowMethod = appOpsClass.getMethod(CHECK_OP_NO_THROW, Integer.TYPE, Integer.TYPE, String.class);
						Field opPostNotificationValue = appOpsClass.getDeclaredField(OP_POST_NOTIFICATION);
						// The field is static, so the object passed to get is ignored and the
						// constant's value is returned.
						int value = (int)opPostNotificationValue.get(Integer.class);
						if ((int)(checkOpNoThrowMethod.invoke(mAppOps,value, uid, pkg)) == AppOpsManager.MODE_ALLOWED) {
							isOpened = true;
						}
						else {
							isOpened = false;
						}
					} catch (Exception e) {
						if(Utile.isDebug()) {
							Utile.LogWarn(TAG, "CheckNotification, Reflection Exception: " + e.toString());
						}
					}
				}
			}
		}
		catch (Exception err) {
			if(Utile.isDebug()) {
				Utile.LogWarn(TAG, "CheckNotification, Exception: " + err.toString());
			}
		}
		return isOpened;
	}

	/**
	 * The three Dump methods pass an ActivityManager and a StringBuilder to the matching Utile
	 * method and return whatever text it appended. A failure returns the partial or empty text
	 * without logging.
	 */
	public static String DumpDeviceMemoryInfo(Activity activity) {
		StringBuilder sb = new StringBuilder();
		try {
			ActivityManager activityManager  = (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);
			Utile.DumpDeviceMemoryInfo(activityManager, sb);
		} catch (Throwable e) {

		}
		return sb.toString();
	}
	public static String DumpRuntimeMemoryInfo(Activity activity) {
		StringBuilder sb = new StringBuilder();
		try {
			ActivityManager activityManager  = (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);
			Utile.DumpRuntimeMemoryInfo(activityManager, sb);
		} catch (Throwable e) {

		}
		return sb.toString();
	}
	public static String DumpProcessMemoryInfo(Activity activity) {
		StringBuilder sb = new StringBuilder();
		try {
			ActivityManager activityManager  = (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);
			Utile.DumpProcessMemoryInfo(activity, activityManager, sb);
		} catch (Throwable e) {

		}
		return sb.toString();
	}
}
