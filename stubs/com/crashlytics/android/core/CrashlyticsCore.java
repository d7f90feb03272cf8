// Stand-in for the Crashlytics core kit (not served): a crash-report service. It records an
// uncaught exception (with the user fields set so far) in the app's files dir, and at the next
// start reports that record under the tag "Crashlytics", tells the listener and deletes it.
package com.crashlytics.android.core;

import android.content.Context;
import android.util.Log;

import io.fabric.sdk.android.Kit;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

public class CrashlyticsCore extends Kit {
    static final String TAG = "Crashlytics";
    private static final String CRASH_FILE = "crashlytics-crash.txt";
    private static volatile CrashlyticsCore current;
    private static boolean handlerInstalled;

    private final CrashlyticsListener listener;
    private File crashFile;
    private volatile String userIdentifier;
    private volatile String userName;
    private volatile String userEmail;

    CrashlyticsCore(CrashlyticsListener listener) {
        this.listener = listener;
    }

    @Override
    protected void initialize(Context context) throws Exception {
        crashFile = new File(context.getFilesDir(), CRASH_FILE);
        current = this;
        if (crashFile.exists()) {
            Log.i(TAG, "crash report from the previous run:\n" + read(crashFile));
            if (!crashFile.delete()) {
                Log.w(TAG, "could not delete " + crashFile);
            }
            if (listener != null) {
                listener.crashlyticsDidDetectCrashDuringPreviousExecution();
            }
        }
        installHandler();
    }

    public void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
        Log.i(TAG, "user identifier: " + identifier);
    }

    public void setUserName(String name) {
        userName = name;
        Log.i(TAG, "user name: " + name);
    }

    public void setUserEmail(String email) {
        userEmail = email;
        Log.i(TAG, "user email: " + email);
    }

    /** One handler a process: it records the crash for the running core, then hands it on. */
    private static synchronized void installHandler() {
        if (handlerInstalled) {
            return;
        }
        handlerInstalled = true;
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                CrashlyticsCore core = current;
                if (core != null) {
                    core.record(thread, e);
                }
                if (previous != null) {
                    previous.uncaughtException(thread, e);
                }
            }
        });
    }

    private void record(Thread thread, Throwable e) {
        StringWriter text = new StringWriter();
        PrintWriter out = new PrintWriter(text);
        out.println("time: " + System.currentTimeMillis());
        out.println("thread: " + thread.getName());
        out.println("user: " + userIdentifier + ", " + userName + ", " + userEmail);
        e.printStackTrace(out);
        out.flush();
        Log.e(TAG, "uncaught exception recorded:\n" + text);
        try {
            // Each crash overwrites the single record file, so the next start reports only the
            // last one; the real kit keeps each report until it is sent.
            FileOutputStream file = new FileOutputStream(crashFile);
            try {
                file.write(text.toString().getBytes("UTF-8"));
            } finally {
                file.close();
            }
        } catch (Exception writeError) {
            Log.e(TAG, "could not record the crash: " + writeError);
        }
    }

    private static String read(File file) throws Exception {
        FileInputStream in = new FileInputStream(file);
        try {
            byte[] bytes = new byte[(int) file.length()];
            int n = 0;
            while (n < bytes.length) {
                int r = in.read(bytes, n, bytes.length - n);
                if (r < 0) {
                    break;
                }
                n += r;
            }
            return new String(bytes, 0, n, "UTF-8");
        } finally {
            in.close();
        }
    }

    public static class Builder {
        private CrashlyticsListener listener;

        public Builder listener(CrashlyticsListener listener) {
            // A null or second listener is taken here; the real Builder throws for either.
            this.listener = listener;
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore(listener);
        }
    }
}
