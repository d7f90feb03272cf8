// Stand-in for Crashlytics' listener (not served): told at start when the previous run crashed.
package com.crashlytics.android.core;

public interface CrashlyticsListener {
    void crashlyticsDidDetectCrashDuringPreviousExecution();
}
