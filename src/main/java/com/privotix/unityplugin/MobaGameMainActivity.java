/*
 * Acts as a launcher activity that installs crash and ANR handlers, can load an extra dex file on
 * a worker thread, and then forwards its intent, tagged MAIN_START_UNITY, to
 * MobaGameUnityActivity. Startup ends in onLoadDexCompleted and each new intent ends in
 * onNewIntentCompleted. Both read an integer tag from the intent to choose between starting Unity,
 * killing the process, or handling a local push request. A start runnable is built once and
 * reposted 500 ms after each focus gain, so a restart happens only while the window holds focus.
 * Any Throwable caught in a guarded method shows a single error dialog and sets a flag that stops
 * further work.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class MobaGameMainActivity extends Activity
{
	private final static String  TAG  =   "MobaGameMainActivity";

	/**
	 * Static, so one SetDebug call affects every instance. onCreate also copies it into
	 * ExceptionHandlerManager and ANRHandler, so a change made after onCreate does not reach them.
	 */
	private static boolean DEBUG      =   false;
	
	public  static void SetDebug(boolean debug) {
		if (debug) {
			Log.d(TAG, "SetDebug: true");
		}

		DEBUG = debug;
	}
	
	/**
	 * Shared by all instances and kept after the activity is gone. ParseDeeplink replaces it only
	 * when an intent carries a data URI, so an intent without one leaves the previous URL in
	 * place.
	 */
	private static String mDeepLinkUrl = "";

	protected Handler    mkFinishHandler                =    null;
	/**
	 * Null until onLoadDexCompleted creates it on the main thread, which is why onNewIntent,
	 * onWindowFocusChanged and killMe check it before use.
	 */
	protected Handler    mkFocusTimeout                 =    null;
	/**
	 * The last value passed to onWindowFocusChanged. The start runnable reads it when it runs, not
	 * when it is posted.
	 */
	protected boolean    mHasFocus                      =    false;
	protected Runnable   mUnityStartRunable             =    null;
	/**
	 * Holds 0 when getIdentifier finds no layout with the requested name.
	 */
	protected int        mLoadintLayout                 =    0;
	protected int        mThemeStyle                    =    0;
	
	/**
	 * Volatile because the new-intent waiter thread polls it while the main thread clears it in
	 * onLoadDexCompleted.
	 */
	private volatile boolean mIsLoadingDex              =    false;
	private Thread       mLoadingDexThread              =    null;
	private Thread       mAsyncNewIntentThread          =    null;

	protected boolean       m_bIsApplicationCrashed       =   false;
	/**
	 * Keeps repeated errors from stacking dialogs. The Exit button only clears this flag, so a
	 * later error can show the dialog again.
	 */
	private boolean       m_bIsErrorDialogShown          =   false;

	/**
	 * Subclasses override this to pick another layout. The cached id is reused by
	 * ChechBackGroundTransparent on every call.
	 */
	protected int GetLayout() {
		mLoadintLayout = getResources().getIdentifier("layoutmain", "layout", getPackageName());

		return mLoadintLayout;
	}

    protected  int    GetThemeStyle() {
        mThemeStyle = android.R.style.Theme_Black_NoTitleBar_Fullscreen;

        return mThemeStyle;
    }
    
    /**
     * When true, onCreate loads AdditionDex.apk on a worker thread before continuing. When false,
     * startup runs synchronously.
     */
    protected boolean NeedImportDex() {
    	return true;
    }

	protected void ShowErrorDialog()
	{
		// The flag is set before anything else and is never cleared, so after the first caught
		// error every guarded method here does nothing (the lifecycle methods only call super)
		// for the rest of this activity's life.
		m_bIsApplicationCrashed = true;
		if(m_bIsErrorDialogShown == false) {
			m_bIsErrorDialogShown = true;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					new AlertDialog.Builder(MobaGameMainActivity.this)
							.setTitle("oops")
							.setMessage("Please restart game")
							.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									m_bIsErrorDialogShown = false;
								}
							})
							.show();
				}
			});
		}
	}

	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
		// All setup is skipped only on API 20 or lower when the APK check fails. On newer versions
		// IsApkValidate is never called, because the && stops evaluation after the version test.
		if( Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH && ! CPUChecker.IsApkValidate(this, getAssets()) ) {
			m_bIsApplicationCrashed = false;
		} else {
			Utile.checkAppReplacingState(this, true);
			// Layout and theme are fetched first because ChechBackGroundTransparent applies the
			// cached mLoadintLayout and mThemeStyle.
			GetLayout();

			GetThemeStyle();
			ChechBackGroundTransparent();

			ExceptionHandlerManager.SetDebug(DEBUG);
			// Installed here and removed again in onDestroy.
			ExceptionHandlerManager.Install(this);

			ANRHandler.getInstance().setDebug(DEBUG);
			ANRHandler.getInstance().install(this);

			// Set before the thread starts, so an onNewIntent that arrives during the load sees
			// true and waits.
			mIsLoadingDex = NeedImportDex();
			if (DEBUG) {
				Log.d(TAG, "onCreate, begin, is loading dex: " + mIsLoadingDex);
			}

			if (mIsLoadingDex) {
				if (mLoadingDexThread == null) {
					try {
						mLoadingDexThread = new Thread(new Runnable() {
							@Override
							public void run() {
								// A failed load is only logged. Completion is posted either way,
								// so startup continues without the extra dex.
								try {
									AddtionDexLoader.Load(MobaGameMainActivity.this, "AdditionDex.apk");

									if (DEBUG) {
										Log.d(TAG, "onCreate, AddtionDexLoader Load Completed");
									}
								} catch (Throwable e) {
									if (DEBUG) {
										Log.e(TAG, "onCreate, AddtionDexLoader Load Throwable: " + e.toString());
									}
								}

								// Posting to the main looper makes onLoadDexCompleted run on the
								// UI thread, where it creates Handlers and starts activities.
								Handler h = new Handler(Looper.getMainLooper());
								h.post(new Runnable() {
									@Override
									public void run() {
										onLoadDexCompleted();
									}
								});
							}
						}, "MobaGameMainActivity-AsyncLoadingDex");

						mLoadingDexThread.start();
					} catch (Throwable e) {
						if (DEBUG) {
							Log.e(TAG, "onCreate, start Thread Throwable: " + e.toString());
						}

						// 无法异步加载，那么只好还在主线程里使用了
						onLoadDexCompleted();
					}
				}
			} else {
				onLoadDexCompleted();
			}

			if (DEBUG) {
				Log.d(TAG, "onCreate, end");
			}
		}
    }

	/**
	 * Reads the tag from the activity's own intent. MAIN_KILL ends the process; any other value
	 * builds the start runnable, trims duplicate tasks and forwards getIntent() to the Unity
	 * activity.
	 */
	protected void onLoadDexCompleted() {
		if( !m_bIsApplicationCrashed ) {
			try {
				if (DEBUG) {
					Log.d(TAG, "onLoadDexCompleted, begin");
				}

				// Clearing this releases a waiting new-intent thread. Its onNewIntentCompleted
				// post reaches the main queue only after this method returns.
				mIsLoadingDex = false;
				mLoadingDexThread = null;

				// new Handler() binds to the calling thread's looper, which is the main looper
				// here.
				mkFinishHandler = new Handler();
				mkFocusTimeout = new Handler();

				ParseDeeplink();

				int tag = Utile.GetBuddleTag(this);
				if (DEBUG) {
					Log.d(TAG, "onLoadDexCompleted, tag: " + tag);
				}

				if (tag == MobaGameActivityTags.MAIN_KILL) {
					if (DEBUG) {
						Log.w(TAG, "onLoadDexCompleted, tag: MobaGameActivityTags.MAIN_KILL");
					}

					killMe();
				} else {
					// 运行逻辑
					createUnityStartRunable("onLoadDexCompleted");

					// 清理本应用多余的Task，只保留最后一个
					finishAndRemoveNoAvailableTask();

					Utile.SendTag2ActivityWithIntent(
							this,
							MobaGameActivityTags.MAIN_START_UNITY,
							MobaGameUnityActivity.class, getIntent()
					);
				}

				if (DEBUG) {
					Log.d(TAG, "onLoadDexCompleted, end");
				}
			}catch (Throwable tr){
				ShowErrorDialog();
			}
		}
	}
    
    @Override
    protected void onNewIntent(Intent intent) {
    	if( !m_bIsApplicationCrashed ) {
			try {
				super.onNewIntent(intent);
				// Stored first so that ParseDeeplink, the start runnable and forwarding through
				// getIntent() all see the new intent.
				setIntent(intent);
				ChechBackGroundTransparent();

				if (DEBUG) {
					Log.d(TAG, "onNewIntent, begin, is loading dex: " + mIsLoadingDex);
				}

				// Any pending focus-triggered start is cancelled because the new intent now
				// decides what happens. The next focus gain posts it again.
				if (mkFocusTimeout != null && mUnityStartRunable != null) {
					try {
						mkFocusTimeout.removeCallbacks(mUnityStartRunable);
					} catch (Throwable e) {
						if (DEBUG) {
							Log.e(TAG, "onNewIntent, removeCallbacks, Throwable: " + e.toString());
						}
					}
				}

				if (mIsLoadingDex) {
					// Only one waiter exists at a time. An intent that arrives while it waits
					// starts no second thread, and the waiter passes on the intent it captured.
					if (mAsyncNewIntentThread == null) {
						try {
							mAsyncNewIntentThread = new Thread(new Runnable() {
								@Override
								public void run() {
									// Polls every 50 ms. For example, a load that takes 1 s runs
									// about 20 iterations before the completion is posted.
									while (mIsLoadingDex) {
										if (DEBUG) {
											Log.d(TAG, "onNewIntent, waiting for AddtionDexLoader Load Complete...");
										}

										try {
											Thread.sleep(50L);
										} catch (Throwable e) {
											if (DEBUG) {
												Log.e(TAG, "onNewIntent, sleep Throwable: " + e.toString());
											}
										}
									}

									Handler h = new Handler(Looper.getMainLooper());
									h.post(new Runnable() {
										@Override
										public void run() {
											onNewIntentCompleted(intent);
										}
									});
								}
							}, "MobaGameMainActivity-AsyncNewIntent");

							mAsyncNewIntentThread.start();
						} catch (Throwable e) {
							if (DEBUG) {
								Log.e(TAG, "onNewIntent, start Thread Throwable: " + e.toString());
							}

							// 无法异步加载，那么只好还在主线程里使用了
							onNewIntentCompleted(intent);
						}
					}
				} else {
					onNewIntentCompleted(intent);
				}

				if (DEBUG) {
					Log.d(TAG, "onNewIntent, end");
				}
			}catch (Throwable tr){
				ShowErrorDialog();
			}
		}
	}

	protected void onNewIntentCompleted(Intent intent) {
		if( !m_bIsApplicationCrashed ) {
			try {
				if (DEBUG) {
					Log.d(TAG, "onNewIntentCompleted, begin");
				}

				mAsyncNewIntentThread = null;

				// Parses getIntent(), which setIntent in onNewIntent has already made the new
				// intent.
				ParseDeeplink();

				PushNotification.getInstance().init(this);

				// 根据不同的目的分发不同的处理逻辑
				int tag = Utile.GetBuddleTag(intent);

				if (DEBUG) {
					Log.d(TAG, "onNewIntentCompleted, tag: " + tag);
				}

				// Tag 0 and MobaGameActivityTags.UNITY_DESTROYED take the same start path.
				// getIntent() is the new intent here because setIntent ran first.
				if (tag == 0 || tag == MobaGameActivityTags.UNITY_DESTROYED) {
					if (tag == MobaGameActivityTags.UNITY_DESTROYED) {
						if (DEBUG) {
							Log.w(TAG, "onNewIntentCompleted, tag: MobaGameActivityTags.UNITY_DESTROYED");
						}
					}

					// 运行逻辑
					createUnityStartRunable("onNewIntentCompleted");

					// 清理本应用多余的Task，只保留最后一个
					finishAndRemoveNoAvailableTask();

					Utile.SendTag2ActivityWithIntent(
							this,
							MobaGameActivityTags.MAIN_START_UNITY,
							MobaGameUnityActivity.class, getIntent()
					);
				} else if (tag == MobaGameActivityTags.MAIN_KILL) {
					if (DEBUG) {
						Log.w(TAG, "onNewIntentCompleted, tag: MobaGameActivityTags.MAIN_KILL");
					}

					// This method runs on the UI thread here, and runOnUiThread executes at once
					// on that thread, so killMe runs immediately.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							killMe();
						}
					});
				} else if (tag > MobaGameActivityTags.MAIN_ALIVE_PUSH_START && tag < MobaGameActivityTags.MAIN_ALIVE_PUSH_END) {
					if (DEBUG) {
						Log.w(TAG, "onNewIntentCompleted, tag: MobaGameActivityTags.MAIN_ALIVE_PUSH");
					}

					PushNoticationProcess(intent);

					// After the push request is handled, MAIN_PUSH_CALLBACK is sent without the
					// push extras.
					Utile.SendTag2Activity(
							this,
							MobaGameActivityTags.MAIN_PUSH_CALLBACK,
							MobaGameUnityActivity.class
					);
				}

				if (DEBUG) {
					Log.d(TAG, "onNewIntentCompleted, end");
				}
			}catch (Throwable tr){
				ShowErrorDialog();
			}
		}
	}

	/**
	 * Builds the runnable only while it is null, so the first caller wins and later calls keep it.
	 * killMe nulls it, which allows a fresh one. The from argument is used only for logging.
	 */
	private void createUnityStartRunable(String from) {
		if( !m_bIsApplicationCrashed ) {
			try {
				if (mUnityStartRunable == null) {
					if (DEBUG) {
						Log.w(TAG, "createUnityStartRunable, from: " + from);
					}

					mUnityStartRunable = new Runnable() {
						@Override
						public void run() {
							// 先获得是否是杀死我们自己的操作
							int tag = Utile.GetBuddleTag(MobaGameMainActivity.this);
							if (DEBUG) {
								Log.d(TAG, "createUnityStartRunable, mUnityStartRunable, tag: " + tag);
							}

							if (tag == MobaGameActivityTags.MAIN_KILL) {
								if (DEBUG) {
									Log.w(TAG, "createUnityStartRunable, mUnityStartRunable, tag: MobaGameActivityTags.MAIN_KILL");
								}

								killMe();
							} else {
								// 再考虑是否需要调用开接口的方法
								boolean hasFocus = mHasFocus;

								if (DEBUG) {
									Log.d(TAG, "createUnityStartRunable, mUnityStartRunable, hasFocus: " + hasFocus);
								}

								// 只有在获得焦点的情况下才继续处理
								if (hasFocus) {
									// When canRestart is false the process is killed instead of
									// restarting Unity.
									boolean canRestart = Utile.canRestart(MobaGameMainActivity.this);
									if (DEBUG) {
										Log.d(TAG, "createUnityStartRunable, mUnityStartRunable, canRestart: " + canRestart);
									}

									if (canRestart) {
										finishAndRemoveNoAvailableTask();

										Utile.SendTag2ActivityWithIntent(
												MobaGameMainActivity.this,
												MobaGameActivityTags.MAIN_START_UNITY,
												MobaGameUnityActivity.class, getIntent()
										);
									} else {
										killMe();
									}
								}
							}
						}
					};
				}
			}catch (Throwable tr){
				ShowErrorDialog();
			}
		}
	}

	@Override
	public void onStart() {
		if( !m_bIsApplicationCrashed ) {
			try {
				super.onStart();

				if (DEBUG) {
					Log.d(TAG, "onStart");
				}
			}catch (Throwable tr){
				ShowErrorDialog();
			}
		} else {
			super.onStart();
		}
	}

	@Override
	public void onResume() {
		if( !m_bIsApplicationCrashed ) {
			try {
				super.onResume();

				if (DEBUG) {
					Log.d(TAG, "onResume");
				}

				// Re-inflates the layout and reapplies the theme and system-bar flags on every
				// resume.
				ChechBackGroundTransparent();
			}catch (Throwable tr){
				ShowErrorDialog();
			}
		} else {
			super.onResume();
		}
	}

	@Override
	public void onPause() {
		if( !m_bIsApplicationCrashed ) {
			try {
				super.onPause();

				if (DEBUG) {
					Log.d(TAG, "onPause");
				}
			}catch (Throwable tr){
				ShowErrorDialog();
			}
		} else {
			super.onPause();
		}
	}

	@Override
    protected  void onDestroy() {
		if( !m_bIsApplicationCrashed ) {
			try {
				super.onDestroy();

				if (DEBUG) {
					Log.d(TAG, "onDestroy");
				}

				// Runs after super.onDestroy and mirrors the installs done in onCreate.
				ANRHandler.getInstance().uninstall();
				ExceptionHandlerManager.Uninstall();
			}catch (Throwable tr){
				ShowErrorDialog();
			}
		} else {
			super.onDestroy();
		}
    }


	@Override
    public void onWindowFocusChanged(boolean hasFocus) {
		if( !m_bIsApplicationCrashed ) {
			try {
				super.onWindowFocusChanged(hasFocus);

				if (DEBUG) {
					Log.d(TAG, "onWindowFocusChanged, hasFocus: " + hasFocus);
				}

				// Stored before posting, so the runnable sees the current focus state.
				mHasFocus = hasFocus;

				if (mHasFocus) {
					ChechBackGroundTransparent();

					try {
						// 获得焦点后，延迟500ms执行启动任务
						if (mkFocusTimeout != null && mUnityStartRunable != null) {
							// Removing before posting leaves at most one pending start. For
							// example, focus gained at 0 ms and again at 300 ms runs the start
							// once, at 800 ms.
							mkFocusTimeout.removeCallbacks(mUnityStartRunable);
							mkFocusTimeout.postDelayed(mUnityStartRunable, 500L);
						}
					} catch (Throwable e) {
						if (DEBUG) {
							Log.e(TAG, "onWindowFocusChanged, removeCallbacks, Throwable: " + e.toString());
						}
					}
				}
			}catch (Throwable tr){
				ShowErrorDialog();
			}
		}
    }

	protected void ChechBackGroundTransparent()
	{
		if( !m_bIsApplicationCrashed ) {
			try {
				// Called from onCreate, onNewIntent, onResume and each focus gain, so the content
				// view is inflated again every time.
				setContentView(mLoadintLayout);
				setTheme(mThemeStyle);
				dismissSystemBar(true);
			}catch (Throwable tr){
				ShowErrorDialog();
			}
		}
    }

	/**
	 * Applies only from API 19 onward. With forceSet the flags are first reset to 0 and then
	 * always rewritten; otherwise they are written only when they differ.
	 */
	private void dismissSystemBar(boolean forceSet) {
		if( !m_bIsApplicationCrashed ) {
			try {
				if (Utile.GetAndroidVersionCode() >= Build.VERSION_CODES.KITKAT) {
					if (DEBUG) {
						Log.d(TAG, "dismissSystemBar, forceSet: " + forceSet);
					}

					if (forceSet) {
						getWindow().getDecorView().setSystemUiVisibility(0);
					}

					int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
					int newUiOptions = getSystemUiVisibility();
					if (newUiOptions != uiOptions || forceSet) {
						getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
					}
				}
			}catch (Throwable tr){
				ShowErrorDialog();
			}
		}
	}

	private int getSystemUiVisibility() {
		int flags = 0;

		// Immersive sticky mode with the status and navigation bars hidden. The layout flags lay
		// content out as if the bars were absent, so it does not shift when they reappear.
		flags |= (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
				View.SYSTEM_UI_FLAG_FULLSCREEN |
				View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
				View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
				View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
				View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);

		return flags;
	}
	
	/**
	 * Chooses add, remove or remove-all by tag. Each branch catches its own errors and only logs
	 * them, so push failures never show the crash dialog.
	 */
	protected void PushNoticationProcess(Intent intent) {
		if( !m_bIsApplicationCrashed ) {
			try {
				int tag = Utile.GetBuddleTag(intent);
				if (tag == MobaGameActivityTags.MAIN_ALIVE_PUSH_ADD) {
					if (DEBUG) {
						Log.d(TAG, "PushNoticationProcess, MobaGameActivityTags.MAIN_ALIVE_PUSH");
					}

					// 一个新的Push提交
					try {
						Bundle b = intent.getExtras();
						if (b != null) {
							// Every extra whose value is non-null is copied as its toString()
							// form. This includes the tag extra that selected this branch, if it
							// is stored in the same bundle.
							HashMap<String, String> metaData = new HashMap<String, String>();

							Set<String> keys = b.keySet();
							for (String key : keys) {
								try {
									Object v = b.get(key);

									if (v != null) {
										metaData.put(key, v.toString());
									}
								} catch (Throwable e) {
									if (DEBUG) {
										Log.e(TAG, "PushNoticationProcess, MobaGameActivityTags.MAIN_ALIVE_PUSH, metaData, Throwable: " + e.toString());
									}
								}
							}

							PushNotification.getInstance().createPushNotifacation(metaData);
						} else {
							if (DEBUG) {
								Log.w(TAG, "PushNoticationProcess, MobaGameActivityTags.MAIN_ALIVE_PUSH, Bundle is null");
							}
						}
					} catch (Throwable e) {
						if (DEBUG) {
							Log.e(TAG, "PushNoticationProcess, MobaGameActivityTags.MAIN_ALIVE_PUSH, error: " + e.toString());
						}
					}
				} else if (tag == MobaGameActivityTags.MAIN_ALIVE_PUSH_REMOVE) {
					if (DEBUG) {
						Log.d(TAG, "PushNoticationProcess, MobaGameActivityTags.MAIN_ALIVE_PUSH_REMOVE");
					}

					// 删除一个Push的提交
					try {
						Bundle b = intent.getExtras();
						if (b != null) {
							// May be null when the extra is absent, and it is passed on unchanged.
							String pushName = b.getString("PushName");

							PushNotification.getInstance().removePushNotifacation(pushName);
						} else {
							if (DEBUG) {
								Log.w(TAG, "PushNoticationProcess, MobaGameActivityTags.MAIN_ALIVE_PUSH_REMOVE, Bundle is null");
							}
						}
					} catch (Throwable e) {
						if (DEBUG) {
							Log.e(TAG, "PushNoticationProcess, MobaGameActivityTags.MAIN_ALIVE_PUSH_REMOVE, Throwable: " + e.toString());
						}
					}
				} else if (tag == MobaGameActivityTags.MAIN_ALIVE_PUSH_REMOVE_ALL) {
					if (DEBUG) {
						Log.d(TAG, "PushNoticationProcess, MobaGameActivityTags.MAIN_ALIVE_PUSH_REMOVE_ALL");
					}

					// 取消之前的所有Push的提交
					try {
						PushNotification.getInstance().removeAllNotifacation();
					} catch (Throwable e) {
						if (DEBUG) {
							Log.e(TAG, "PushNoticationProcess, MobaGameActivityTags.MAIN_ALIVE_PUSH_REMOVE_ALL, Throwable: " + e.toString());
						}
					}
				}
			}catch (Throwable tr){
				ShowErrorDialog();
			}
		}
	}

	protected void killMe() {
		if( !m_bIsApplicationCrashed ) {
			try {
				// Cancels the pending start and nulls the runnable before finish(), so nothing
				// queued can restart Unity while the process is going down.
				Utile.onExit(this);

				Intent intent = getIntent();
				if (intent != null) {
					intent.putExtra("__ACTIVITY_TAG_", -1);
				}

				if (mkFocusTimeout != null && mUnityStartRunable != null) {
					// 清空焦点消息
					mkFocusTimeout.removeCallbacks(mUnityStartRunable);
				}

				mUnityStartRunable = null;

				finish();

				try {
					android.os.Process.killProcess(android.os.Process.myPid());
				} catch (Throwable e) {
					// Logged even when DEBUG is off.
					Log.e(TAG, "killMe, Throwable: " + e.toString());
				}
			}catch (Throwable tr){
				ShowErrorDialog();
			}
		}
	}

	/**
	 * From API 21 onward, collects this package's tasks whose origActivity is non-null and
	 * finishes all but the last in getAppTasks order. For example, with three tasks, indices 0 and
	 * 1 are removed and 2 is kept.
	 */
	private void finishAndRemoveNoAvailableTask() {
		if( !m_bIsApplicationCrashed ) {
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					try {
						ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
						List<ActivityManager.AppTask> appProcesses = activityManager.getAppTasks();

						List<ActivityManager.AppTask> removeAppTask = null;

						for (ActivityManager.AppTask taskInfo : appProcesses) {
							if (taskInfo.getTaskInfo().origActivity != null &&
									taskInfo.getTaskInfo().origActivity.getPackageName().equals(getPackageName())) {

								if (removeAppTask == null) {
									removeAppTask = new ArrayList<ActivityManager.AppTask>();
								}

								removeAppTask.add(taskInfo);
							}
						}

						if (removeAppTask != null) {
							// 最多只让Task有一个
							for (int i = 0; i < removeAppTask.size() - 1; ++i) {
								try {
									removeAppTask.get(i).finishAndRemoveTask();
								} catch (Throwable e) {
									if (DEBUG) {
										Log.e(TAG, "finishAndRemoveNoAvailableTask, finishAndRemoveTask, Throwable: " + e.toString());
									}
								}
							}
						}
					} catch (Throwable e) {
						if (DEBUG) {
							Log.e(TAG, "finishAndRemoveNoAvailableTask, Throwable: " + e.toString());
						}
					}
				}
			}catch (Throwable tr){
				ShowErrorDialog();
			}
		}
	}

	/**
	 * Has no crash-flag check or outer try of its own; it relies on the callers' try blocks.
	 * Launch extras are reset to "" on every call, then replaced by a JSON object when extras
	 * exist and conversion succeeds.
	 */
	private void ParseDeeplink() {
		Intent intent = getIntent();
		if(intent == null) {
			return;
		}

		Uri deepLinkUri = intent.getData();
		if (deepLinkUri != null) {
			SetDeepLinkUrl(deepLinkUri.toString());
		}

		Bundle bundle = intent.getBundleExtra("NotificationClickReceiver-bundle");
		if (null != bundle) {
			// Defaults to "" when the notification bundle has no name entry.
			String hasExtra = bundle.getString("name", "");
			if (Utile.isDebug()) {
				Utile.LogDebug("NotificationClickReceiver", "MobaGameMainActivity, ParseDeeplink, hasExtra: " + hasExtra);
			}
			PushNotification.getInstance().setLaunchNotification(hasExtra);
		}

		String launchExtras = "";
		Bundle extras = intent.getExtras();
		if(null != extras) {
			Set<String> keySet = extras.keySet();
			if (keySet.size() > 0) {
				Map<String, String> extrasMap = new HashMap<String, String>();
				for (String key : keySet) {
					if (DEBUG) {
						Log.d(TAG, "ParseDeeplink, extras, key: " + key + ", value: " + extras.get(key));
					}
					try {
						// A null value makes toString() throw. The catch skips just that key and
						// keeps the rest.
						extrasMap.put(key, extras.get(key).toString());
					} catch (Throwable tr) {
						if (Utile.isDebug()) {
							Utile.LogError("MobaGameMainActivity", "ParseDeeplink, extras, Throwable: " + tr.toString());
						}
					}
				}

				try {
					JSONObject msgJson = new JSONObject(extrasMap);
					launchExtras = msgJson.toString();
				} catch (Throwable tr) {
					if (Utile.isDebug()) {
						Utile.LogError("MobaGameMainActivity", "ParseDeeplink, extras, JSONObject, Throwable: " + tr.toString());
					}
				}
			}
		}
		PushNotification.getInstance().setLaunchExtras(launchExtras);
	}

	public static String GetDeepLinkUrl() {
		return mDeepLinkUrl;
	}

	/**
	 * Null is stored as given; only non-null values are logged.
	 */
	public static void SetDeepLinkUrl(String deepLinkUrl) {
		if (null != deepLinkUrl) {
			Utile.LogDebug("AdjustHelper", "MobaGameMainActivity, SetDeepLinkUrl: " + deepLinkUrl);
		}
		mDeepLinkUrl = deepLinkUrl;
	}
}
