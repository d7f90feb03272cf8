/*
 * Static helpers shared by the plugin's bridge classes: log wrappers, an int tag carried in
 * activity intents, a restart gate, device and memory queries, cache and files folders, logcat
 * dumps, and file copy and delete. Methods that take a context first pass it to keepContext, which
 * keeps the application context for later calls made without one (GetCacheDir(null, ...),
 * getLogcat) and resets the restart and wake-lock state when a different Application appears. The
 * restart gate combines onExit with checkAppReplacingState, which records the package's
 * lastUpdateTime at the first recording check and compares later checks with it. Caught failures
 * are logged only in debug mode, and callers get "", 0, false or null.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;

/**
 * Shared helpers: logging, activity tags, the process-wide restart state, paths, memory dumps and
 * file copies. All state is static, so it lives as long as the process.
 */
public class Utile {
	private static final String TAG = "Utile";

	/**
	 * The int extra that carries an activity tag (see MobaGameActivityTags). An intent without it
	 * reads as tag 0.
	 */
	private static final String ACTIVITY_TAG_KEY = "__ACTIVITY_TAG_";

	/**
	 * Folder in the cache dir where getLogcat writes its files, beside the uncaught-exception file
	 * of ExceptionHandler.
	 */
	private static final String LOGCAT_FOLDER_NAME = "ML-Logcats";

	/**
	 * Read through isDebug; the Log* methods themselves write whatever its value.
	 */
	private static boolean mDebug = false;

	/**
	 * The application context of the latest call that passed a context. It lets GetCacheDir,
	 * GetFilesDir and getLogcat work when no context is at hand (MyVideoWallpaperService passes
	 * null).
	 */
	private static Context mAppContext = null;

	/**
	 * Restart state, one per process. A fresh process starts with restart allowed. onExit, or an
	 * install time that changed under the running process, refuses it until the process ends.
	 * A process has one Application, so a context of another Application means a fresh process
	 * (a host that runs several apps in one VM, as Robolectric does per test) and resets it.
	 */
	private static final Object mRestartLock = new Object();
	/**
	 * Compared by identity in keepContext; a different instance resets the three fields below and
	 * mWakeLock.
	 */
	private static Application mApplication = null;
	private static boolean mIsExited = false;
	private static boolean mIsAppReplaced = false;
	/**
	 * -1 until the first recording check of the process, then fixed.
	 */
	private static long mFirstLastUpdateTime = -1;

	/**
	 * Made on the first WakeLock call of a process (see mApplication).
	 */
	private static PowerManager.WakeLock mWakeLock = null;

	public static void SetDebug(boolean isDebug) {
		if (isDebug) {
			Log.d(TAG, "SetDebug: true");
		}
		mDebug = isDebug;
	}

	public static boolean isDebug() {
		return mDebug;
	}

	/**
	 * Plain Log wrappers with no debug check, so callers guard them with isDebug.
	 */
	public static void LogDebug(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void LogDebug(String msg) {
		Log.d(TAG, msg);
	}

	public static void LogWarn(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void LogWarn(String msg) {
		Log.w(TAG, msg);
	}

	public static void LogError(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void LogError(String msg) {
		Log.e(TAG, msg);
	}

	private static void keepContext(Context context) {
		if (context == null) {
			return;
		}
		// A context without an application context is kept as it is; only an Application instance
		// drives the restart reset below.
		Context appContext = context.getApplicationContext();
		if (appContext == null) {
			appContext = context;
		}
		mAppContext = appContext;

		if (appContext instanceof Application) {
			synchronized (mRestartLock) {
				// Example: keepContext with Application A, then onExit, then a context of
				// Application B: B clears mIsExited, so canRestart can answer true again, and B
				// gets a fresh wake lock on its first WakeLock.
				if (mApplication != appContext) {
					mApplication = (Application) appContext;
					mIsExited = false;
					mIsAppReplaced = false;
					mFirstLastUpdateTime = -1;
					mWakeLock = null;
				}
			}
		}
	}

	/**
	 * Never null: when the service cannot be read, the returned info keeps its zero fields.
	 */
	public static ActivityManager.MemoryInfo GetMemoryInfo(Activity activity) {
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		try {
			keepContext(activity);
			// A null activity throws here and is caught, leaving the zero-filled info.
			ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
			activityManager.getMemoryInfo(memoryInfo);
		} catch (Throwable e) {
			if (isDebug()) {
				LogError(TAG, "GetMemoryInfo, Throwable: " + e.toString());
			}
		}
		return memoryInfo;
	}

	/**
	 * Big-endian: 1 gives {0, 0, 0, 0, 0, 0, 0, 1}. byteArrayToLong reads it back.
	 */
	public static byte[] longToByteArray(long value) {
		byte[] bytes = new byte[8];
		for (int i = 7; i >= 0; --i) {
			// The lowest byte goes last; >>>= shifts in zeros, so -1 gives eight 0xFF bytes.
			bytes[i] = (byte) (value & 0xFF);
			value >>>= 8;
		}
		return bytes;
	}

	/**
	 * Reads the first 8 bytes, big-endian, as written by longToByteArray.
	 */
	public static long byteArrayToLong(byte[] bytes) {
		long value = 0;
		for (int i = 0; i < 8; ++i) {
			// & 0xFF stops sign extension, so byte 0xFF adds 255, not -1. At least 8 bytes are
			// needed; more are ignored.
			value = (value << 8) | (bytes[i] & 0xFF);
		}
		return value;
	}

	/**
	 * Starts the class with the tag in "__ACTIVITY_TAG_". NEW_TASK and SINGLE_TOP make a running
	 * singleTask or singleInstance activity get the intent in onNewIntent.
	 */
	public static void SendTag2Activity(Activity activity, int tag, Class<?> cls) {
		keepContext(activity);
		Intent intent = new Intent(activity, cls);
		intent.putExtra(ACTIVITY_TAG_KEY, tag);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		if (isDebug()) {
			LogDebug(TAG, "SendTag2Activity, tag: " + tag + ", class: " + cls.getName());
		}
		activity.startActivity(intent);
	}

	/**
	 * As SendTag2Activity, also copying the data and the extras of the given intent (deep links,
	 * notification bundles). The given intent's own tag is replaced by this one.
	 */
	public static void SendTag2ActivityWithIntent(Activity activity, int tag, Class<?> cls, Intent fromIntent) {
		keepContext(activity);
		Intent intent = new Intent(activity, cls);
		if (fromIntent != null) {
			if (fromIntent.getData() != null) {
				intent.setData(fromIntent.getData());
			}
			if (fromIntent.getExtras() != null) {
				intent.putExtras(fromIntent.getExtras());
			}
		}
		intent.putExtra(ACTIVITY_TAG_KEY, tag);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		if (isDebug()) {
			LogDebug(TAG, "SendTag2ActivityWithIntent, tag: " + tag + ", class: " + cls.getName() + ", data: " + intent.getData());
		}
		activity.startActivity(intent);
	}

	/**
	 * A null activity, null intent or missing extra all read as 0.
	 */
	public static int GetBuddleTag(Activity activity) {
		if (activity == null) {
			return 0;
		}
		return GetBuddleTag(activity.getIntent());
	}

	public static int GetBuddleTag(Intent intent) {
		if (intent == null) {
			return 0;
		}
		return intent.getIntExtra(ACTIVITY_TAG_KEY, 0);
	}

	/**
	 * Removes the tag from the activity's current intent, so it reads as 0 afterwards.
	 */
	public static void ResetBuddleTag(Activity activity) {
		if (activity == null) {
			return;
		}
		// Only the intent object the activity holds now is changed.
		Intent intent = activity.getIntent();
		if (intent != null) {
			intent.removeExtra(ACTIVITY_TAG_KEY);
		}
	}

	/**
	 * False after onExit, or when the installed package changed under this process.
	 */
	public static boolean canRestart(Activity activity) {
		// Runs a recording check first, so the first canRestart of a process fixes the baseline
		// and a later one notices a replaced package.
		checkAppReplacingState(activity, true);
		synchronized (mRestartLock) {
			boolean canRestart = !mIsExited && !mIsAppReplaced;
			if (isDebug()) {
				LogDebug(TAG, "canRestart: " + canRestart + ", exited: " + mIsExited + ", replaced: " + mIsAppReplaced);
			}
			return canRestart;
		}
	}

	/**
	 * The game is exiting: every later canRestart in this process answers false.
	 */
	public static void onExit(Activity activity) {
		keepContext(activity);
		synchronized (mRestartLock) {
			// Sticky for the process: only keepContext with a different Application clears it.
			mIsExited = true;
		}
		if (isDebug()) {
			LogDebug(TAG, "onExit");
		}
	}

	/**
	 * Compares the package's lastUpdateTime with the one seen at the first check of this process.
	 * With isRecord, the first check records it; without, nothing is recorded. Returns true once
	 * the package has been replaced under this process (the state then stays replaced).
	 */
	public static boolean checkAppReplacingState(Context context, boolean isRecord) {
		keepContext(context);
		// Stays -1 when the package cannot be read, and the block below then neither records nor
		// compares.
		long lastUpdateTime = -1;
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			lastUpdateTime = packageInfo.lastUpdateTime;
		} catch (Throwable e) {
			if (isDebug()) {
				LogError(TAG, "checkAppReplacingState, Throwable: " + e.toString());
			}
		}

		synchronized (mRestartLock) {
			if (lastUpdateTime >= 0) {
				// Example: the first check reads 1000 and records it; a later read of 2000 sets
				// replaced, and a read of 1000 again does not undo it.
				if (mFirstLastUpdateTime < 0) {
					if (isRecord) {
						mFirstLastUpdateTime = lastUpdateTime;
					}
				} else if (mFirstLastUpdateTime != lastUpdateTime) {
					mIsAppReplaced = true;
				}
			}
			if (isDebug()) {
				LogDebug(TAG, "checkAppReplacingState, first lastUpdateTime: " + mFirstLastUpdateTime
						+ ", lastUpdateTime: " + lastUpdateTime + ", replaced: " + mIsAppReplaced);
			}
			return mIsAppReplaced;
		}
	}

	public static int GetAndroidVersionCode() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * The "Hardware" line of /proc/cpuinfo, else the first "Processor" or "model name" line; ""
	 * when none can be read.
	 */
	public static String GetCPU() {
		String hardware = "";
		String processor = "";
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader("/proc/cpuinfo"));
			String line;
			while ((line = br.readLine()) != null) {
				int index = line.indexOf(':');
				// Lines without ':', such as blank lines, are skipped.
				if (index < 0) {
					continue;
				}
				String key = line.substring(0, index).trim();
				String value = line.substring(index + 1).trim();
				if (key.equalsIgnoreCase("Hardware")) {
					hardware = value;
					// Hardware wins and ends the scan; until then the first Processor or model
					// name value is kept as the fallback.
					break;
				}
				// "Processor" (old ARM kernels) names the CPU; lower-case "processor" is a core index.
				if (processor.isEmpty() && (key.equals("Processor") || key.equalsIgnoreCase("model name"))) {
					processor = value;
				}
			}
		} catch (Throwable e) {
			if (isDebug()) {
				LogError(TAG, "GetCPU, Throwable: " + e.toString());
			}
		}
		if (br != null) {
			try {
				br.close();
			} catch (Throwable e) {
			}
		}
		return hardware.isEmpty() ? processor : hardware;
	}

	/**
	 * The primary ABI of the device, e.g. "arm64-v8a".
	 */
	@SuppressWarnings("deprecation")
	public static String getABI() {
		// SUPPORTED_ABIS exists from API 21; below it the deprecated CPU_ABI is used, with "" for
		// null.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
				&& Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0) {
			return Build.SUPPORTED_ABIS[0];
		}
		return Build.CPU_ABI == null ? "" : Build.CPU_ABI;
	}

	/**
	 * Keeps the screen on (bright) until WakeUnLock. Not reference counted: repeated calls hold one
	 * lock, and one WakeUnLock releases it.
	 */
	@SuppressWarnings("deprecation")
	public static void WakeLock(Context context) {
		keepContext(context);
		try {
			if (mWakeLock == null) {
				// Made from the application context; ON_AFTER_RELEASE keeps the screen lit a
				// little after release.
				PowerManager powerManager = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
				mWakeLock = powerManager.newWakeLock(
						PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, TAG + ":WakeLock");
				mWakeLock.setReferenceCounted(false);
			}
			// A lock already held is left as it is.
			if (!mWakeLock.isHeld()) {
				mWakeLock.acquire();
			}
		} catch (Throwable e) {
			if (isDebug()) {
				LogError(TAG, "WakeLock, Throwable: " + e.toString());
			}
		}
	}

	public static void WakeUnLock() {
		try {
			// Does nothing before the first WakeLock or when the lock is not held.
			if (mWakeLock != null && mWakeLock.isHeld()) {
				mWakeLock.release();
			}
		} catch (Throwable e) {
			if (isDebug()) {
				LogError(TAG, "WakeUnLock, Throwable: " + e.toString());
			}
		}
	}

	public static String GetDataPath() {
		return Environment.getDataDirectory().getPath();
	}

	public static String GetDataAbsolutePath() {
		return Environment.getDataDirectory().getAbsolutePath();
	}

	/**
	 * The external storage directory, or "" when it is not mounted.
	 */
	public static String GetSDPath() {
		try {
			// Only MEDIA_MOUNTED counts, so a read-only mount also gives "".
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				return Environment.getExternalStorageDirectory().getPath();
			}
		} catch (Throwable e) {
			if (isDebug()) {
				LogError(TAG, "GetSDPath, Throwable: " + e.toString());
			}
		}
		return "";
	}

	public static String GetSDAbsolutePath() {
		try {
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				return Environment.getExternalStorageDirectory().getAbsolutePath();
			}
		} catch (Throwable e) {
			if (isDebug()) {
				LogError(TAG, "GetSDAbsolutePath, Throwable: " + e.toString());
			}
		}
		return "";
	}

	/**
	 * Absolute path of the folder (it may hold "/", e.g. "Wallpaper/id") in the app's cache dir,
	 * created if missing. A null context uses the application context kept from an earlier call;
	 * "" when there is none.
	 */
	public static String GetCacheDir(Context context, String folderName) {
		keepContext(context);
		// mAppContext may come from this call or any earlier one; with null here and no context
		// ever seen, "" is returned.
		if (mAppContext == null) {
			if (isDebug()) {
				LogWarn(TAG, "GetCacheDir, no context, folderName: " + folderName);
			}
			return "";
		}
		return makeFolder(mAppContext.getCacheDir(), folderName);
	}

	/**
	 * As GetCacheDir, in the app's files dir.
	 */
	public static String GetFilesDir(Context context, String folderName) {
		keepContext(context);
		if (mAppContext == null) {
			if (isDebug()) {
				LogWarn(TAG, "GetFilesDir, no context, folderName: " + folderName);
			}
			return "";
		}
		return makeFolder(mAppContext.getFilesDir(), folderName);
	}

	private static String makeFolder(File parent, String folderName) {
		// Null or "" folderName means the parent itself; "Wallpaper/id" creates both levels.
		File folder = (folderName == null || folderName.isEmpty()) ? parent : new File(parent, folderName);
		// The path is returned even when mkdirs fails, so a returned path does not prove the
		// folder exists.
		if (!folder.exists() && !folder.mkdirs()) {
			if (isDebug()) {
				LogWarn(TAG, "makeFolder, can not create: " + folder.getAbsolutePath());
			}
		}
		return folder.getAbsolutePath();
	}

	/**
	 * Writes "logcat -d -v time" into fileName in the "ML-Logcats" cache folder and returns the
	 * file's absolute path. With isold, no new dump is taken: the path of the file saved by an
	 * earlier call is returned. "" when there is no file (or no context has been seen yet).
	 */
	public static String getLogcat(boolean isold, String fileName) {
		// Passes null, so it relies on a context kept by an earlier call (see mAppContext).
		String folder = GetCacheDir(null, LOGCAT_FOLDER_NAME);
		if (folder.isEmpty() || fileName == null || fileName.isEmpty()) {
			return "";
		}
		File file = new File(folder, fileName);

		// isold only looks the file up and never runs logcat.
		if (isold) {
			return file.exists() ? file.getAbsolutePath() : "";
		}

		Process process = null;
		InputStream in = null;
		OutputStream out = null;
		boolean ret = false;
		try {
			// -d dumps the current buffer and exits, so the read loop ends at end of stream.
			process = new ProcessBuilder("logcat", "-d", "-v", "time").start();
			in = process.getInputStream();
			out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			out.flush();
			// waitFor comes after draining the output; waiting first could stall once the pipe
			// buffer fills.
			process.waitFor();
			ret = true;
		} catch (Throwable e) {
			if (isDebug()) {
				LogError(TAG, "getLogcat, Throwable: " + e.toString());
			}
		}
		if (in != null) {
			try {
				in.close();
			} catch (Throwable e) {
			}
		}
		if (out != null) {
			try {
				out.close();
			} catch (Throwable e) {
			}
		}
		if (process != null) {
			try {
				process.destroy();
			} catch (Throwable e) {
			}
		}
		// A failed dump also deletes the file of that name, so a later isold call returns "".
		if (!ret) {
			DeleteFile(file);
			return "";
		}
		return file.getAbsolutePath();
	}

	/**
	 * Whole MB, rounded down: 1,572,864 bytes gives 1.
	 */
	private static long toMB(long bytes) {
		return bytes / (1024L * 1024L);
	}

	/**
	 * Appends one line, starting with "\n": the device memory of ActivityManager.MemoryInfo in MB.
	 */
	public static void DumpDeviceMemoryInfo(ActivityManager activityManager, StringBuilder sb) {
		sb.append("\n");
		sb.append("device memory");
		try {
			ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
			activityManager.getMemoryInfo(memoryInfo);
			sb.append(", total: ");
			sb.append(toMB(memoryInfo.totalMem));
			sb.append(" MB, available: ");
			sb.append(toMB(memoryInfo.availMem));
			sb.append(" MB, threshold: ");
			sb.append(toMB(memoryInfo.threshold));
			sb.append(" MB, low memory: ");
			sb.append(memoryInfo.lowMemory);
		} catch (Throwable e) {
			// A failure leaves the line partly written, with the Throwable after the last figure
			// read.
			sb.append(", Throwable: ");
			sb.append(e.toString());
		}
	}

	/**
	 * Appends three lines, each starting with "\n": the VM heap, the memory classes and the native
	 * heap, in MB.
	 */
	public static void DumpRuntimeMemoryInfo(ActivityManager activityManager, StringBuilder sb) {
		sb.append("\n");
		sb.append("runtime memory");
		try {
			Runtime runtime = Runtime.getRuntime();
			sb.append(", max: ");
			sb.append(toMB(runtime.maxMemory()));
			sb.append(" MB, total: ");
			sb.append(toMB(runtime.totalMemory()));
			sb.append(" MB, free: ");
			sb.append(toMB(runtime.freeMemory()));
			sb.append(" MB");
		} catch (Throwable e) {
			sb.append(", Throwable: ");
			sb.append(e.toString());
		}

		// Each section has its own try, so one failing call does not drop the other lines.
		sb.append("\n");
		sb.append("memory class");
		try {
			int memoryClass = activityManager.getMemoryClass();
			int largeMemoryClass = activityManager.getLargeMemoryClass();
			sb.append(": ");
			sb.append(memoryClass);
			sb.append(" MB, large memory class: ");
			sb.append(largeMemoryClass);
			sb.append(" MB");
		} catch (Throwable e) {
			sb.append(", Throwable: ");
			sb.append(e.toString());
		}

		sb.append("\n");
		sb.append("native heap");
		try {
			sb.append(", size: ");
			sb.append(toMB(android.os.Debug.getNativeHeapSize()));
			sb.append(" MB, allocated: ");
			sb.append(toMB(android.os.Debug.getNativeHeapAllocatedSize()));
			sb.append(" MB, free: ");
			sb.append(toMB(android.os.Debug.getNativeHeapFreeSize()));
			sb.append(" MB");
		} catch (Throwable e) {
			sb.append(", Throwable: ");
			sb.append(e.toString());
		}
	}

	/**
	 * Appends one line, starting with "\n": this process's pid, package and memory (Debug.MemoryInfo
	 * of its pid, in kB).
	 */
	public static void DumpProcessMemoryInfo(Context context, ActivityManager activityManager, StringBuilder sb) {
		// Read before the try, so the line always names the process.
		int pid = android.os.Process.myPid();
		sb.append("\n");
		sb.append("process memory, pid: ");
		sb.append(pid);
		try {
			String packageName = context.getPackageName();
			sb.append(", package: ");
			sb.append(packageName);
		} catch (Throwable e) {
		}
		try {
			android.os.Debug.MemoryInfo[] memoryInfos = activityManager.getProcessMemoryInfo(new int[]{pid});
			// One pid is asked for, so index 0 is this process; these figures stay in kB, unlike
			// the MB of the other dumps.
			android.os.Debug.MemoryInfo memoryInfo = memoryInfos[0];
			sb.append(", total pss: ");
			sb.append(memoryInfo.getTotalPss());
			sb.append(" kB, total private dirty: ");
			sb.append(memoryInfo.getTotalPrivateDirty());
			sb.append(" kB, total shared dirty: ");
			sb.append(memoryInfo.getTotalSharedDirty());
			sb.append(" kB, dalvik pss: ");
			sb.append(memoryInfo.dalvikPss);
			sb.append(" kB, native pss: ");
			sb.append(memoryInfo.nativePss);
			sb.append(" kB, other pss: ");
			sb.append(memoryInfo.otherPss);
			sb.append(" kB");
		} catch (Throwable e) {
			sb.append(", Throwable: ");
			sb.append(e.toString());
		}
	}

	/**
	 * Puts the memory figures as strings (sizes in MB) under: "availMem", "totalMem", "threshold",
	 * "lowMemory", "memoryClass", "largeMemoryClass", "runtimeMax", "runtimeTotal", "runtimeFree",
	 * "nativeAllocated". A figure that cannot be read is left out.
	 */
	public static void StatsMemory(Context context, HashMap<String, String> parameters) {
		keepContext(context);
		try {
			ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
			activityManager.getMemoryInfo(memoryInfo);
			parameters.put("availMem", String.valueOf(toMB(memoryInfo.availMem)));
			parameters.put("totalMem", String.valueOf(toMB(memoryInfo.totalMem)));
			parameters.put("threshold", String.valueOf(toMB(memoryInfo.threshold)));
			parameters.put("lowMemory", String.valueOf(memoryInfo.lowMemory));
			parameters.put("memoryClass", String.valueOf(activityManager.getMemoryClass()));
			parameters.put("largeMemoryClass", String.valueOf(activityManager.getLargeMemoryClass()));
		} catch (Throwable e) {
			if (isDebug()) {
				LogError(TAG, "StatsMemory, ActivityManager, Throwable: " + e.toString());
			}
		}

		// A separate try: a failing ActivityManager part keeps the keys already put and still lets
		// these runtime figures through.
		try {
			Runtime runtime = Runtime.getRuntime();
			parameters.put("runtimeMax", String.valueOf(toMB(runtime.maxMemory())));
			parameters.put("runtimeTotal", String.valueOf(toMB(runtime.totalMemory())));
			parameters.put("runtimeFree", String.valueOf(toMB(runtime.freeMemory())));
			parameters.put("nativeAllocated", String.valueOf(toMB(android.os.Debug.getNativeHeapAllocatedSize())));
		} catch (Throwable e) {
			if (isDebug()) {
				LogError(TAG, "StatsMemory, Runtime, Throwable: " + e.toString());
			}
		}
	}

	/**
	 * The printStackTrace text of the throwable, causes included; "" for null.
	 */
	public static String getStackTrace(Throwable throwable) {
		if (throwable == null) {
			return "";
		}
		StringWriter stringWriter = new StringWriter();
		PrintWriter printWriter = new PrintWriter(stringWriter);
		throwable.printStackTrace(printWriter);
		printWriter.flush();
		return stringWriter.toString();
	}

	/**
	 * Shows a long toast. It is posted to the main thread, so any thread may call it.
	 */
	public static void toastMakeText(Context context, final String text) {
		keepContext(context);
		// The application context lets the posted toast outlive the calling activity.
		final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		// Posted rather than run inline, because Toast needs a thread with a Looper and the main
		// thread has one.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				try {
					Toast.makeText(appContext, text, Toast.LENGTH_LONG).show();
				} catch (Throwable e) {
					if (isDebug()) {
						LogError(TAG, "toastMakeText, Throwable: " + e.toString());
					}
				}
			}
		});
	}

	/**
	 * True when a running process named packageName has foreground importance.
	 */
	public static boolean isAppInForeground(Context context, String packageName) {
		keepContext(context);
		try {
			ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
			if (processes == null) {
				return false;
			}
			for (ActivityManager.RunningAppProcessInfo process : processes) {
				// Exact name match, so a process named packageName plus ":suffix" does not count.
				if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
						&& process.processName != null && process.processName.equals(packageName)) {
					return true;
				}
			}
		} catch (Throwable e) {
			if (isDebug()) {
				LogError(TAG, "isAppInForeground, Throwable: " + e.toString());
			}
		}
		return false;
	}

	/**
	 * AndroidUtile.GetFileUri's rule: a FileProvider uri (authority package + ".fileprovider") from
	 * API 24, a file:// uri below. Null when the uri cannot be made (e.g. a path outside the
	 * provider's roots).
	 */
	public static Uri UriFromFile(Activity activity, String filePath) {
		try {
			File file = new File(filePath);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				return FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
			}
			return Uri.fromFile(file);
		} catch (Throwable e) {
			if (isDebug()) {
				LogError(TAG, "UriFromFile, path: " + filePath + ", Throwable: " + e.toString());
			}
		}
		return null;
	}

	/**
	 * Copies src over dst (replacing it). On failure false, and no partial dst is left behind.
	 */
	public static boolean CopyFile(File src, File dst) {
		boolean ret = false;
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(src);
			out = new FileOutputStream(dst);
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			out.flush();
			ret = true;
		} catch (Throwable e) {
			if (isDebug()) {
				LogError(TAG, "CopyFile, src: " + src + ", dst: " + dst + ", Throwable: " + e.toString());
			}
		}
		if (in != null) {
			try {
				in.close();
			} catch (Throwable e) {
			}
		}
		if (out != null) {
			try {
				out.close();
			} catch (Throwable e) {
				// A failed close can mean bytes never reached the file, so it counts as a failed
				// copy.
				ret = false;
			}
		}
		// Only a dst this call opened is deleted.
		if (!ret && out != null) {
			DeleteFile(dst);
		}
		return ret;
	}

	/**
	 * True when the file is gone afterwards, including when it did not exist.
	 */
	public static boolean DeleteFile(File file) {
		// Null gives false; an absent file gives true, which callers rely on when clearing a path
		// before writing.
		if (file == null) {
			return false;
		}
		try {
			if (!file.exists()) {
				return true;
			}
			return file.delete();
		} catch (Throwable e) {
			if (isDebug()) {
				LogError(TAG, "DeleteFile, file: " + file + ", Throwable: " + e.toString());
			}
		}
		return false;
	}
}
