// Stand-in for Fabric (not served): the crash-report service host. Fabric.with starts the built
// kits once per process and answers the initialization callback with success or failure.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Fabric {
    private static final String TAG = "Fabric";
    private static Fabric singleton;

    private final Context context;
    private final boolean debuggable;
    private final List<Kit> kits;
    private final InitializationCallback<Fabric> callback;

    private Fabric(Builder builder) {
        context = builder.context;
        debuggable = builder.debuggable;
        kits = builder.kits;
        callback = builder.callback;
    }

    /** Starts the kits the first time; later calls leave the running instance as it is. */
    public static Fabric with(Fabric fabric) {
        synchronized (Fabric.class) {
            if (singleton != null) {
                Log.i(TAG, "already initialized: " + singleton);
                return singleton;
            }
            singleton = fabric;
        }
        // Kits start here on the calling thread, in list order, each before the kits it bundles,
        // while Fabric runs kit initialization on background threads.
        try {
            for (Kit kit : fabric.kits) {
                fabric.start(kit);
            }
        } catch (Exception e) {
            Log.e(TAG, "initialization failed", e);
            synchronized (Fabric.class) {
                singleton = null;
            }
            if (fabric.callback != null) {
                fabric.callback.failure(e);
            }
            return fabric;
        }
        Log.i(TAG, "initialized: " + fabric);
        if (fabric.callback != null) {
            fabric.callback.success(fabric);
        }
        return fabric;
    }

    private void start(Kit kit) throws Exception {
        if (debuggable) {
            Log.d(TAG, "starting " + kit.getClass().getSimpleName());
        }
        kit.initialize(context);
        for (Kit bundled : kit.bundledKits()) {
            start(bundled);
        }
    }

    @Override
    public String toString() {
        List<String> names = new ArrayList<String>();
        for (Kit kit : kits) {
            names.add(kit.getClass().getSimpleName());
        }
        return "Fabric{kits=" + names + ", debuggable=" + debuggable + "}";
    }

    public static class Builder {
        private final Context context;
        private boolean debuggable;
        private List<Kit> kits = new ArrayList<Kit>();
        private InitializationCallback<Fabric> callback;

        public Builder(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("Context must not be null.");
            }
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public Builder debuggable(boolean debuggable) {
            this.debuggable = debuggable;
            return this;
        }

        public Builder kits(Kit... kits) {
            this.kits = new ArrayList<Kit>(Arrays.asList(kits));
            return this;
        }

        public Builder initializationCallback(InitializationCallback<Fabric> callback) {
            this.callback = callback;
            return this;
        }

        public Fabric build() {
            return new Fabric(this);
        }
    }
}
