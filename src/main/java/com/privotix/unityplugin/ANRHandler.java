/*
 * Detects a stuck main thread and keeps a single text report of it in the app's cache. install
 * starts a daemon watchdog thread that keeps exactly one tick posted to the main looper. The tick
 * only clears the shared volatile flag mIsTickPending, and the watchdog counts how long that flag
 * stays set. Once it has stayed set for the threshold, saveANR collects device, memory and
 * main-thread stack information into a file, and getANRInfo can later read that file and delete
 * it. The calls are made in order: getInstance, optionally setDebug, then install with a Context,
 * and uninstall to stop.
 */
package com.privotix.unityplugin;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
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

/**
 * Watchdog for the main thread. A worker thread posts a tick to the main looper and checks every
 * CHECK_INTERVAL_MS whether it has run. When a tick waits longer than ANR_THRESHOLD_MS, the main
 * thread's stack and the device and memory info are saved to ML-ANR.temp, beside ExceptionHandler's
 * ML-UncaughtException.temp in the "ML-Logcats" cache folder. One record is written per stall: the
 * next can only be written after the main thread has run a tick again.
 */
public final class ANRHandler
{
	private static final String TAG = "ANRHandler";

	/**
	 * The main thread counts as stuck when a tick has waited this long, the time the system gives
	 * an app to handle an input event.
	 */
	private static final long ANR_THRESHOLD_MS = 5000L;
	/**
	 * Polling step. A stall is reported on the tenth check in a row that finds the tick still
	 * pending, since 10 × 500 = 5000.
	 */
	private static final long CHECK_INTERVAL_MS = 500L;

	private static final String ANR_FOLDER_NAME = "ML-Logcats";
	private static final String ANR_FILE_NAME = "ML-ANR.temp";

	private static ANRHandler mInstance = null;

	/**
	 * Guards only this class's Log calls; the file helpers check Utile.isDebug instead.
	 */
	private boolean mDebug = false;
	/**
	 * Volatile because the watchdog loop reads it while install and uninstall change it from other
	 * threads.
	 */
	private volatile boolean mIsInstalled = false;
	/**
	 * Null until install. getANRInfo and saveANR use it for the cache folder and package info.
	 */
	private Context mContext = null;
	private Thread mWatchdogThread = null;
	private Handler mMainHandler = null;

	/**
	 * True from the moment a tick is posted until the main thread runs it.
	 */
	private volatile boolean mIsTickPending = false;

	/**
	 * Runs on the main thread. Clearing the flag shows that the looper has handled every message
	 * queued before the tick.
	 */
	private final Runnable mTicker = new Runnable()
	{
		@Override
		public void run()
		{
			mIsTickPending = false;
		}
	};

	private ANRHandler()
	{
	}

	public static ANRHandler getInstance()
	{
		if (mInstance == null)
		{
			synchronized (ANRHandler.class)
			{
				if (mInstance == null)
				{
					mInstance = new ANRHandler();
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

	/**
	 * Synchronized with uninstall. A second install is ignored and keeps the first Context.
	 */
	public synchronized void install(Context context)
	{
		if (mIsInstalled)
		{
			if (mDebug)
			{
				Log.w(TAG, "install, context: " + mContext + ", is installed");
			}
			return;
		}

		mContext = context;
		mMainHandler = new Handler(Looper.getMainLooper());
		// Cleared before the thread starts, so the first pass of its loop posts a tick at once.
		mIsTickPending = false;
		mIsInstalled = true;

		mWatchdogThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				watch();
			}
		}, "ANRHandler-Watchdog");
		// A daemon thread never keeps the process alive.
		mWatchdogThread.setDaemon(true);
		mWatchdogThread.start();

		if (mDebug)
		{
			Log.d(TAG, "install, context: " + mContext + ", threshold: " + ANR_THRESHOLD_MS + " ms");
		}
	}

	public synchronized void uninstall()
	{
		if (!mIsInstalled)
		{
			if (mDebug)
			{
				Log.w(TAG, "uninstall, not installed");
			}
			return;
		}

		// Cleared first so that both checks in the watchdog loop end it; the interrupt wakes the
		// thread from its sleep at once.
		mIsInstalled = false;

		if (mWatchdogThread != null)
		{
			mWatchdogThread.interrupt();
			mWatchdogThread = null;
		}

		if (mMainHandler != null)
		{
			// Drops a tick still waiting in the queue, so no tick from this install runs later.
			mMainHandler.removeCallbacks(mTicker);
		}

		if (mDebug)
		{
			Log.d(TAG, "uninstall, context: " + mContext);
		}
	}

	/**
	 * The text of the saved ANR record, "" when there is none. With isDelete the record is removed
	 * after reading.
	 */
	public String getANRInfo(boolean isDelete)
	{
		// Returns "" when the file is missing or cannot be read; errors are only logged.
		String ret = "";
		FileInputStream anrFileInputStream = null;

		try
		{
			// Same folder and name as saveANR writes to, so this reads the latest stall's record.
			File file = new File(Utile.GetCacheDir(mContext, ANR_FOLDER_NAME), ANR_FILE_NAME);

			if (file.exists())
			{
				StringBuilder sb = new StringBuilder();

				anrFileInputStream = new FileInputStream(file);
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(anrFileInputStream));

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
					// Set to null once the reader is closed, so that the cleanup below does not
					// close the stream a second time.
					anrFileInputStream = null;
				} catch (Throwable th)
				{
					if (Utile.isDebug())
					{
						Utile.LogWarn(TAG, "getANRInfo, close BufferedReader Throwable: " + th.toString());
					}
				}

				if (isDelete)
				{
					// Deleting after reading makes the next call return "" until a new stall is
					// saved.
					if (!file.delete())
					{
						if (Utile.isDebug())
						{
							Utile.LogWarn(TAG, "getANRInfo, can't delete");
						}
					}
				}
			} else
			{
				if (Utile.isDebug())
				{
					Utile.LogDebug(TAG, "getANRInfo, no ANR file at path: " + file.getAbsolutePath());
				}
			}
		} catch (Throwable th)
		{
			if (Utile.isDebug())
			{
				Utile.LogWarn(TAG, "getANRInfo, Throwable: " + th.toString());
			}
		}

		// Still set only if an error happened before the reader was closed.
		if (anrFileInputStream != null)
		{
			try
			{
				anrFileInputStream.close();
			} catch (Throwable th)
			{
			}
		}

		return ret;
	}

	/**
	 * Runs on the watchdog thread until uninstall. Only one tick is in the queue at a time; the time
	 * it has waited is counted in check intervals.
	 */
	private void watch()
	{
		long pendingTime = 0;
		boolean isStallReported = false;

		while (mIsInstalled)
		{
			// A new tick is posted only after the last one has run. That resets the wait count and
			// allows a new report for a later stall.
			if (!mIsTickPending)
			{
				pendingTime = 0;
				isStallReported = false;
				// Set before posting so the tick cannot run first and have its clearing
				// overwritten, which would leave the flag true and look like a stall.
				mIsTickPending = true;
				if (!mMainHandler.post(mTicker))
				{
					// The main looper has quit: nothing is left to watch.
					mIsTickPending = false;
					if (mDebug)
					{
						Log.w(TAG, "watch, main looper is gone");
					}
					return;
				}
			}

			try
			{
				// Interruption comes from uninstall and ends the thread.
				Thread.sleep(CHECK_INTERVAL_MS);
			} catch (InterruptedException e)
			{
				return;
			}

			// Checked again after the sleep, so nothing is reported for a sleep during which
			// uninstall ran.
			if (!mIsInstalled)
			{
				return;
			}

			if (mIsTickPending)
			{
				// Grows by one interval on each check that finds the tick still pending; the tenth
				// such check reaches 5000 and triggers the report.
				pendingTime += CHECK_INTERVAL_MS;

				if (pendingTime >= ANR_THRESHOLD_MS && !isStallReported)
				{
					// Set before saving, so a save that throws is not retried for the same stall.
					isStallReported = true;

					try
					{
						saveANR(pendingTime);
					} catch (Throwable th)
					{
						if (mDebug)
						{
							Log.e(TAG, "watch, saveANR Throwable: " + th.toString());
						}
					}
				}
			}
		}
	}

	private void saveANR(long pendingTime)
	{
		// Lets the record show how long collecting it took.
		long beginTime = System.currentTimeMillis();
		FileOutputStream anrFileOutputStream = null;
		StringBuilder sb = new StringBuilder();

		// The duration is the count at the first check that reached the threshold, so it normally
		// reads 5000.
		sb.append("ANR: main thread blocked for at least ");
		sb.append(pendingTime);
		sb.append(" ms");

		// Each section has its own guard, so a failure drops only that section and the rest is
		// still written.
		try
		{
			sb.append("\n");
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

			sb.append("\n");
			sb.append("Apk version: ");
			sb.append(packageInfo.versionName);
			sb.append("(");
			sb.append(packageInfo.versionCode);
			sb.append(")");
		} catch (Throwable th)
		{
		}

		try
		{
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:S z");

			sb.append("\n");
			sb.append("Date: ");
			sb.append(simpleDateFormat.format(new Date()));
		} catch (Throwable th)
		{
		}

		try
		{
			ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);

			Utile.DumpDeviceMemoryInfo(activityManager, sb);
			Utile.DumpRuntimeMemoryInfo(activityManager, sb);
			Utile.DumpProcessMemoryInfo(mContext, activityManager, sb);
		} catch (Throwable th)
		{
		}

		// The stack is read from this watchdog thread while the main thread is stuck, so it shows
		// where the main thread is waiting.
		Thread mainThread = Looper.getMainLooper().getThread();
		sb.append("\n");
		sb.append("main thread: ");
		sb.append(mainThread.toString());
		sb.append(", tid: ");
		sb.append(mainThread.getId());
		sb.append(", state: ");
		sb.append(mainThread.getState());
		sb.append("\n");
		sb.append("stackTrace: ");

		StackTraceElement[] stackTrace = mainThread.getStackTrace();
		for (StackTraceElement element : stackTrace)
		{
			sb.append("\n\tat ");
			sb.append(element.toString());
		}

		sb.append("\n");
		sb.append("elapsedTime: ");
		sb.append(System.currentTimeMillis() - beginTime);
		sb.append(" ms");

		String anrInfo = sb.toString();

		if (mDebug)
		{
			Log.e(TAG, "saveANR: \n" + anrInfo);
		}

		try
		{
			File fileDir = new File(Utile.GetCacheDir(mContext, ANR_FOLDER_NAME));

			if (!fileDir.exists())
			{
				// The folder may not exist yet on the first stall.
				fileDir.mkdirs();
			}

			// The file is overwritten, so only the latest stall's record is kept.
			anrFileOutputStream = new FileOutputStream(new File(fileDir, ANR_FILE_NAME));
			anrFileOutputStream.write(anrInfo.getBytes());
			anrFileOutputStream.flush();
		} catch (Throwable th)
		{
			if (Utile.isDebug())
			{
				Utile.LogWarn(TAG, "saveANR, write Throwable: " + th.toString());
			}
		}

		if (anrFileOutputStream != null)
		{
			try
			{
				anrFileOutputStream.close();
			} catch (Throwable th)
			{
				if (Utile.isDebug())
				{
					Utile.LogWarn(TAG, "saveANR, close Throwable: " + th.toString());
				}
			}
		}
	}
}
