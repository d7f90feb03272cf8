/*
 * Sets up crash and event reporting. Init installs the exception handler and the ANR handler
 * first, then builds and starts Fabric with a Crashlytics kit, guarded by a static initialized
 * flag. The user setters forward straight to Crashlytics. OnLowMemory fills a reused map with
 * memory figures from Utile and sends them through CustomEvent as an Answers custom event.
 * GetUncaughtException returns stored uncaught-exception text, or ANR text when there is none.
 * SetDebug must run before Init to affect the handlers and the Fabric builder, because Init reads
 * mDebug only once.
 */
package com.privotix.unityplugin;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.core.CrashlyticsCore;
import com.crashlytics.android.core.CrashlyticsListener;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.InitializationCallback;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FabricManager {
    private static final String TAG = "FabricManager";
    private static boolean mDebug = false;
    /**
     * Set only after Fabric.with returns and cleared by Init's catch. OnLowMemory and CustomEvent
     * return early while it is false.
     */
    private static boolean mIsFabricInitialized = false;
    private static boolean mIsLowMemoryReportEnabled = true;
    /**
     * Allocated once and cleared before each fill, so figures from an earlier report never carry
     * into the next.
     */
    private static HashMap<String, String> mMemoryParameters = null;

    public static void SetDebug(boolean debug) {
        if (debug) {
            Log.d(TAG, "SetDebug: " + debug);
        }

        mDebug = debug;
    }

    public static void Init(Context context) {
        try {
            // Once a call succeeds, later calls do nothing, so a changed debug flag no longer
            // reaches the handlers or Fabric.
            if (!mIsFabricInitialized) {
                if (mDebug) {
                    Log.d(TAG, "Init, context: " + context + ", debug: " + mDebug);
                }

                //ExceptionHandler first
                ExceptionHandlerManager.SetDebug(mDebug);
                ExceptionHandlerManager.Install(context);

                //ANRHandler
                ANRHandler.getInstance().setDebug(mDebug);
                ANRHandler.getInstance().install(context);

                //Fabric
                Fabric.Builder builder = new Fabric.Builder(context);

                // Fabric debug mode follows mDebug as it stands at this moment.
                builder.debuggable(mDebug);

                CrashlyticsCore.Builder coreBuilder = new CrashlyticsCore.Builder();
                // The listener only logs the crash from the previous run and does not report
                // anything itself.
                coreBuilder.listener(new CrashlyticsListener() {
                    @Override
                    public void crashlyticsDidDetectCrashDuringPreviousExecution() {
                        if (mDebug) {
                            Log.w(TAG, "Init, crashlyticsDidDetectCrashDuringPreviousExecution");
                        }
                    }
                });
                Crashlytics.Builder crashlyticsBuilder = new Crashlytics.Builder();
                crashlyticsBuilder.core(coreBuilder.build());

                Crashlytics kit = crashlyticsBuilder.build();
                builder.kits(kit);

                //Callback
                builder.initializationCallback(new InitializationCallback<Fabric>() {
                    @Override
                    public void success(Fabric fabric) {
                        if (mDebug) {
                            Log.d(TAG, "Init, success: " + fabric.toString());
                        }
                    }

                    @Override
                    public void failure(Exception e) {
                        if (mDebug) {
                            Log.w(TAG, "Init, failure: " + e.toString());
                        }
                    }
                });

                Fabric.with(builder.build());

                mIsFabricInitialized = true;
            }
        } catch (Throwable e) {
            // Leaving the flag false lets a later Init call rerun every step, including both
            // handler installs.
            mIsFabricInitialized = false;
            // This logging follows Utile's debug setting, not mDebug.
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "Init, Throwable: " + e.toString());
            }
        }
    }

    /**
     * The three user setters do not check mIsFabricInitialized. Any Throwable from Crashlytics is
     * swallowed and is logged only in debug mode.
     */
    public static void SetUserIdentifier(String identifier) {
        try {
            Crashlytics.setUserIdentifier(identifier);

            if (mDebug) {
                Log.d(TAG, "SetUserIdentifier, identifier: " + identifier);
            }
        } catch (Throwable e) {
            if (mDebug) {
                Log.e(TAG, "SetUserIdentifier, Throwable: " + e.toString());
            }
        }
    }

    public static void SetUserName(String name) {
        try {
            Crashlytics.setUserName(name);

            if (mDebug) {
                Log.d(TAG, "SetUserName, name: " + name);
            }
        } catch (Throwable e) {
            if (mDebug) {
                Log.e(TAG, "SetUserName, Throwable: " + e.toString());
            }
        }
    }

    public static void SetUserEmail(String email) {
        try {
            Crashlytics.setUserEmail(email);

            if (mDebug) {
                Log.d(TAG, "SetUserEmail, email: " + email);
            }
        } catch (Throwable e) {
            if (mDebug) {
                Log.e(TAG, "SetUserEmail, Throwable: " + e.toString());
            }
        }
    }

    /**
     * Affects only OnLowMemory, not direct CustomEvent calls.
     */
    public static void SetLowMemoryReportEnabled(boolean enabled) {
        mIsLowMemoryReportEnabled = enabled;
    }

    public static void OnLowMemory(Context context, String tag) {
        if (!mIsFabricInitialized) {
            if (mDebug) {
                Log.d(TAG, "OnLowMemory, not initialized");
            }
            return;
        }

        if (!mIsLowMemoryReportEnabled) {
            if (mDebug) {
                Log.d(TAG, "OnLowMemory, report not enabled");
            }
            return;
        }

        if (mMemoryParameters == null) {
            mMemoryParameters = new HashMap<String, String>();
        } else {
            mMemoryParameters.clear();
        }

        Utile.StatsMemory(context, mMemoryParameters);

        if (mDebug) {
            Log.w(TAG, "onLowMemory: " + mMemoryParameters.toString());
        }

        // For example, tag "Menu" gives "Menu-onLowMemory", and a null tag gives
        // "null-onLowMemory".
        String eventName = tag + "-" + "onLowMemory";
        CustomEvent(eventName, mMemoryParameters);
    }

    /**
     * Uses a raw map. An entry whose key or value is not a String fails the cast and is skipped by
     * the inner catch. A null or empty event name returns silently, and a null map sends the event
     * with no attributes.
     */
    public static void CustomEvent(String eventName, HashMap parameters) {
        if (eventName == null || eventName.isEmpty()) {
            return;
        }

        if (!mIsFabricInitialized) {
            if (mDebug) {
                Log.d(TAG, "TrackEvent, not initialized");
            }
            return;
        }

        try {
            //Answers
            Answers answers = Answers.getInstance();
            // When Answers has no instance, the event is dropped without logging.
            if (answers != null) {
                CustomEvent customEvent = new CustomEvent(eventName);

                //properties
                if (parameters != null) {
                    // The outer catch covers failures in getting the entry iterator, while the
                    // inner catch skips a single bad entry and keeps going.
                    try {
                        Iterator iter = parameters.entrySet().iterator();
                        while (iter.hasNext()) {
                            try {
                                Map.Entry entry = (Map.Entry) iter.next();
                                String key = (String) entry.getKey();
                                String val = (String) entry.getValue();
                                customEvent.putCustomAttribute(key, val);
                            } catch (Throwable e) {
                                continue;
                            }
                        }
                    } catch (Throwable e) {
                        if (mDebug) {
                            Log.e(TAG, "TrackEvent, parameters Throwable: " + e.toString());
                        }
                    }
                }

                //Log to Answers
                answers.logCustom(customEvent);

                if (mDebug) {
                    Log.d(TAG, "TrackEvent, eventName: " + eventName + ", parameters" + parameters);
                }
            }
        } catch (Throwable e) {
            if (mDebug) {
                Log.e(TAG, "TrackEvent, Throwable: " + e.toString());
            }
        }
    }

    //uncaught exception info first, ANR info otherwise
    public static String GetUncaughtException(boolean isDelete) {
        // The isDelete flag reaches the ANR handler only when no exception text exists. For
        // example, stored exception text "E" returns "E" and leaves the ANR info untouched. Null
        // or empty results from both handlers yield "".
        String exceptionInfo = ExceptionHandlerManager.GetUncaughtException(isDelete);
        if (exceptionInfo == null || exceptionInfo.isEmpty()) {
            exceptionInfo = ANRHandler.getInstance().getANRInfo(isDelete);

            if (exceptionInfo == null || exceptionInfo.isEmpty()) {
                return "";
            }
        }

        return exceptionInfo;
    }
}
