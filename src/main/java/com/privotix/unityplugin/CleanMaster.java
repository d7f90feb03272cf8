/*
 * Wraps a bound external boost service in two small state machines, a connection status and a
 * clean status, each reported to a one-shot listener. connectService binds the service and, once
 * connected, stores the IBoostApi proxy that clean needs. clean refuses to run until the
 * connection status is Succeeded, and also while a previous clean is still Starting, Started or
 * InProgress. The boost callbacks move the clean status forward and relay it to the clean
 * listener, and a service disconnect fails both the connection and any running clean. The single
 * instance and the activity it binds from are held in static fields.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.cleanmaster.api.IBoostApi;
import com.cleanmaster.api.IBoostListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CleanMaster {
	private static final String TAG = "CleanMaster";
	private static boolean mDebug = false;
	
	private static CleanMaster mInstance = null;
	/**
	 * Static, so each construction overwrites the activity used for binding and for the package
	 * name in clean.
	 */
	private static Activity mActivity = null;
	
	private IBoostApi mIBoostApi = null;
    public static final int kConnectServiceStatus_Error = -1;
    public static final int kConnectServiceStatus_Invalid = 0;
    public static final int kConnectServiceStatus_Starting = 1;
    public static final int kConnectServiceStatus_Succeeded = 2;
    public static final int kConnectServiceStatus_Failed = 3;
	/**
	 * Becomes Starting on connectService, then Succeeded or Error when the proxy is obtained;
	 * Failed on a disconnect or a refused bind, and Error on an exception while binding.
	 */
	private int mServiceConnectStatus = kConnectServiceStatus_Invalid;
	private IConnectListener mConnectListener = null;
    public static final int kCleanStatus_Error = -1;
    public static final int kCleanStatus_Invalid = 0;
    public static final int kCleanStatus_Starting = 1;
    public static final int kCleanStatus_Started = 2;
    public static final int kCleanStatus_InProgress = 3;
    public static final int kCleanStatus_Finished = 4;
	/**
	 * Starting when clean is accepted; Started, InProgress and Finished from the boost callbacks;
	 * Error when setup throws or the service disconnects mid-clean. Only Invalid, Finished and
	 * Error let a new clean begin.
	 */
	private int mCleanStatus = kCleanStatus_Invalid;
	private ICleanListener mCleanListener = null;
    public static final int kCleanFinished_Code_Succeeded = 0;
    public static final int kCleanFinished_Code_Frequently = 2;
    public interface IConnectListener {
    	void onConnected(CleanMaster instance, int status);
    }
    public interface ICleanListener {
    	void onCleanStarted(CleanMaster instance);
    	void onCleanInProgress(CleanMaster instance, String pkg);
    	void onCleanFinished(CleanMaster instance, int code);
	}
	
	public static void SetDebug(boolean debug) {
		mDebug = debug;
	}
	
	/**
	 * Creates the one instance lazily; later calls return it and ignore their activity argument.
	 */
	public static CleanMaster getInstance(Activity activity) {
		if (mInstance == null) {
			mInstance = new CleanMaster(activity);
		}
		return mInstance;
	}
	
	public CleanMaster(Activity activity) {
		mActivity = activity;
	}
	
	/**
	 * A call while Starting is dropped without calling its listener, so that caller never hears
	 * back. A call while Succeeded answers at once with status 2, and Invalid, Failed or Error all
	 * start a fresh bind.
	 */
	public void connectService(String jsonParameters, IConnectListener connectListener) {
		if (mServiceConnectStatus == kConnectServiceStatus_Starting) {
			if (mDebug) {
				Utile.LogWarn(TAG, "connectService, is connecting...");
			}
			return;
		} else if (mServiceConnectStatus == kConnectServiceStatus_Succeeded) {
			if (mDebug) {
				Utile.LogDebug(TAG, "connectService, is connected");
			}
			if (connectListener != null) {
				connectListener.onConnected(this, mServiceConnectStatus);
			}
			return;
		}
		// Set before binding, so a second call arriving before the connection completes is dropped
		// by the first check.
		mServiceConnectStatus = kConnectServiceStatus_Starting;
		mConnectListener = connectListener;
		try 
		{
			Intent intent = new Intent();
			intent.setComponent(new ComponentName("com.cleanmaster.mguard", "com.cleanmaster.api.a"));
			intent.setAction("com.cleanmaster.mguard.api.mt.message");
			// Context.BIND_AUTO_CREATE: the service is created if it is not running.
			boolean bound = mActivity.bindService(intent, new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					try {
						// If converting the binder throws, the status is left at Error; either way
						// the pending listener hears the resulting status once and is then
						// cleared.
						mIBoostApi = IBoostApi.Stub.asInterface(service);
						mServiceConnectStatus = kConnectServiceStatus_Succeeded;
						if (mDebug) {
							Utile.LogDebug(TAG, "connectService, onServiceConnected");
						}
					} catch (Throwable e) {
						if (mDebug) {
							Utile.LogError(TAG, "connectService, onServiceConnected, Throwable: " + e.toString());
						}
						mServiceConnectStatus = kConnectServiceStatus_Error;
					}
					if (mConnectListener != null) {
						mConnectListener.onConnected(CleanMaster.this, mServiceConnectStatus);
						mConnectListener = null;
					}
				}
				@Override
				public void onServiceDisconnected(ComponentName name) {
					if (mDebug) {
						Utile.LogDebug(TAG, "connectService, onServiceDisconnected");
					}
					mServiceConnectStatus = kConnectServiceStatus_Failed;
					if (mConnectListener != null) {
						mConnectListener.onConnected(CleanMaster.this, mServiceConnectStatus);
						mConnectListener = null;
					}
					// A clean the lost service was running never finishes: -1 to its listener,
					// and the next clean may start.
					if (mCleanStatus == kCleanStatus_Starting || mCleanStatus == kCleanStatus_Started || mCleanStatus == kCleanStatus_InProgress) {
						mCleanStatus = kCleanStatus_Error;
						if (mCleanListener != null) {
							mCleanListener.onCleanFinished(CleanMaster.this, -1);
							mCleanListener = null;
						}
					}
				}
			}, Context.BIND_AUTO_CREATE);
			// False when the service's package is not installed: no connection will ever come.
			if (!bound) {
				mServiceConnectStatus = kConnectServiceStatus_Failed;
				if (mConnectListener != null) {
					mConnectListener.onConnected(this, mServiceConnectStatus);
					mConnectListener = null;
				}
			}
		} catch (Throwable e) {
			if (mDebug) {
				Utile.LogError(TAG, "connectService, Throwable: " + e.toString());
			}
			mServiceConnectStatus = kConnectServiceStatus_Error;
			if (mConnectListener != null) {
				mConnectListener.onConnected(this, mServiceConnectStatus);
				mConnectListener = null;
			}
		}
	}
	
	/**
	 * Not connected gives the listener onCleanFinished(-1) at once. A clean already Starting,
	 * Started or InProgress makes the call return without touching the new listener. Otherwise the
	 * boost listener is installed and startBoost is called with the package list.
	 */
	public void clean(String jsonParameters, ICleanListener cleanListener) {
		if (mServiceConnectStatus != kConnectServiceStatus_Succeeded) {
			if (mDebug) {
				Utile.LogError(TAG, "clean, service is not connected");
			}
			if (cleanListener != null) {
				cleanListener.onCleanFinished(this, -1);
			}
			return;
		}
		if (mCleanStatus == kCleanStatus_InProgress) {
			if (mDebug) {
				Utile.LogWarn(TAG, "clean, is in progress");
			}
			return;
		} else if (mCleanStatus == kCleanStatus_Started) {
			if (mDebug) {
				Utile.LogWarn(TAG, "clean, is started");
			}
			return;
		} else if (mCleanStatus == kCleanStatus_Starting) {
			if (mDebug) {
				Utile.LogWarn(TAG, "clean, is starting...");
			}
			return;
		}
		mCleanStatus = kCleanStatus_Starting;
		mCleanListener = cleanListener;
		try 
		{
			// Set before startBoost so that callbacks from that run find a listener.
			mIBoostApi.setBoostListener(new IBoostListener.Stub() {
				@Override
				public void onBoostStart() {
					if (mDebug) {
						Utile.LogDebug(TAG, "clean, onBoostStart");
					}
					mCleanStatus = kCleanStatus_Started;
					if (mCleanListener != null) {
						mCleanListener.onCleanStarted(CleanMaster.this);
					}
				}
				@Override
				public void onBoosting(String pkg) {
					if (mDebug) {
						Utile.LogDebug(TAG, "clean, onBoosting, pkg: " + pkg);
					}
					mCleanStatus = kCleanStatus_InProgress;
					if (mCleanListener != null) {
						// A null package is passed on as "", so listeners always get a non-null
						// string.
						if (pkg == null) {
							pkg = "";
						}
						mCleanListener.onCleanInProgress(CleanMaster.this, pkg);
					}
				}
				@Override
				public void onBoostFinished(int code) {
					if (mDebug) {
						Utile.LogDebug(TAG, "clean, onBoostFinished, code: " + code);
					}
					// Finished lets another clean start, and clearing the listener means a later
					// callback reaches no one.
					mCleanStatus = kCleanStatus_Finished;
					if (mCleanListener != null) {
						mCleanListener.onCleanFinished(CleanMaster.this, code);
						mCleanListener = null;
					}
				}
			});
			// packages passed to startBoost: our own package plus the ';'-separated "whiteList" entries
			List<String> list = new ArrayList<String>();
			try {
				String myPackage = mActivity.getApplicationContext().getPackageName();
				list.add(myPackage);
			} catch (Throwable e) {
				if (mDebug) {
					Utile.LogError(TAG, "clean, Throwable: " + e.toString());
				}
			}
			if (jsonParameters != null && !jsonParameters.isEmpty()) {
				try {
					JSONObject parameters = new JSONObject(jsonParameters);
					if (parameters != null) {
						try {
							// getString throws when "whiteList" is missing; this is caught below,
							// as malformed JSON is caught by the outer catch, and in both cases
							// only our own package stays in the list.
							String whiteList = parameters.getString("whiteList");;
							// Example: with our package p.q and whiteList "a.b;;p.q;c.d", the list
							// becomes [p.q, a.b, c.d]; the empty entry is skipped and the
							// duplicate is not added.
							String[] whites = whiteList.split(";");
							if (whites != null) {
								for (int i = 0; i < whites.length; i++) {
									String whitePkg = whites[i];
									if (whitePkg != null && !whitePkg.isEmpty()) {
										if (!list.contains(whitePkg)) {
											list.add(whitePkg);
											if (mDebug) {
												Utile.LogDebug(TAG, "clean, add white pkg: " + whitePkg);
											}
										} else {
											if (mDebug) {
												Utile.LogDebug(TAG, "clean, exist white pkg: " + whitePkg);
											}
										}
									}
								}
							}
						} catch (Throwable e) {
							if (mDebug) {
								Utile.LogError(TAG, "clean, whiteList Throwable: " + e.toString());
							}
						}
					}
				} catch (Throwable e) {
					if (mDebug) {
						Utile.LogError(TAG, "clean, parameters Throwable: " + e.toString());
					}
				}
			}
			// An exception from setBoostListener or startBoost reaches the catch below, which
			// reports -1 and sets Error so that a later clean can try again.
			mIBoostApi.startBoost(list);
		} catch (Throwable e) {
			if (mDebug) {
				Utile.LogError(TAG, "clean, Throwable: " + e.toString());
			}
			mCleanStatus = kCleanStatus_Error;
			if (mCleanListener != null) {
				mCleanListener.onCleanFinished(this, -1);
				mCleanListener = null;
			}
		}
	}
}
