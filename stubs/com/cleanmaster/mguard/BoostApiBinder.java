// Stand-in for the Clean Master app (package com.cleanmaster.mguard), a host program these machines
// lack: the binder its boost service com.cleanmaster.api.a hands to a client that binds it. A boost
// kills the background processes of every running app except the packages it is given, reporting
// each one, and is refused (code 2) when the last one finished only a short time ago. The host
// registers it for that component, in Robolectric with
// shadowOf(application).setComponentNameAndServiceForBindService(
//     new ComponentName("com.cleanmaster.mguard", "com.cleanmaster.api.a"), new BoostApiBinder(application)).
package com.cleanmaster.mguard;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import com.cleanmaster.api.IBoostApi;
import com.cleanmaster.api.IBoostListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The listener's calls come later, on the main looper, as a service in another process would answer.
 */
public class BoostApiBinder extends IBoostApi.Stub {
	private static final String TAG = "CleanMasterBoost";

	public static final int kBoostFinished_Code_Succeeded = 0;
	public static final int kBoostFinished_Code_Frequently = 2;

	/** A boost started within this time after the last one is refused as too frequent. */
	public static final long kFrequentInterval_Millis = 30 * 1000;

	private final Context mContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private IBoostListener mListener = null;
	private boolean mBoosted = false;
	private long mLastBoostTime = 0;

	public BoostApiBinder(Context context) {
		mContext = context.getApplicationContext();
	}

	@Override
	public void setBoostListener(IBoostListener listener) {
		mListener = listener;
	}

	@Override
	public void startBoost(List<String> whitePackages) {
		final IBoostListener listener = mListener;
		long now = SystemClock.elapsedRealtime();
		if (mBoosted && now - mLastBoostTime < kFrequentInterval_Millis) {
			Log.i(TAG, "startBoost: the last boost was " + (now - mLastBoostTime) + " ms ago, too frequent");
			post(listener, new Event() {
				@Override
				public void deliver() throws RemoteException {
					listener.onBoostFinished(kBoostFinished_Code_Frequently);
				}
			});
			return;
		}
		mBoosted = true;
		mLastBoostTime = now;

		ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		final List<String> killed = new ArrayList<String>();
		List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo process : processes) {
				if (process.pkgList == null) {
					continue;
				}
				for (String pkg : process.pkgList) {
					if (!whitePackages.contains(pkg) && !killed.contains(pkg)) {
						activityManager.killBackgroundProcesses(pkg);
						killed.add(pkg);
					}
				}
			}
		}
		Log.i(TAG, "startBoost: spared " + whitePackages + ", killed " + killed);

		post(listener, new Event() {
			@Override
			public void deliver() throws RemoteException {
				listener.onBoostStart();
			}
		});
		for (final String pkg : killed) {
			post(listener, new Event() {
				@Override
				public void deliver() throws RemoteException {
					listener.onBoosting(pkg);
				}
			});
		}
		post(listener, new Event() {
			@Override
			public void deliver() throws RemoteException {
				listener.onBoostFinished(kBoostFinished_Code_Succeeded);
			}
		});
	}

	private interface Event {
		void deliver() throws RemoteException;
	}

	/** Nothing is reported to a client that set no listener. */
	private void post(IBoostListener listener, final Event event) {
		if (listener == null) {
			return;
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					event.deliver();
				} catch (RemoteException e) {
					Log.w(TAG, "listener gone: " + e);
				}
			}
		});
	}
}
