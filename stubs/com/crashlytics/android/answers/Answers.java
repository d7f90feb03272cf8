// Stand-in for the Answers kit (not served): events service. getInstance answers null until
// Fabric.with has started it; each logged event is logged under the tag "Answers".
package com.crashlytics.android.answers;

import android.content.Context;
import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Answers extends Kit {
    private static volatile Answers instance;

    public static Answers getInstance() {
        // Fabric's own getInstance throws IllegalStateException before Fabric.with rather than
        // giving null.
        return instance;
    }

    @Override
    protected void initialize(Context context) {
        instance = this;
    }

    public void logCustom(CustomEvent event) {
        if (event == null) {
            Log.w("Answers", "logCustom: null event dropped");
            return;
        }
        Log.i("Answers", "logCustom: " + event);
    }
}
