// Stand-in for the Crashlytics kit (not served): bundles the crash-report core and Answers. Its
// static user fields go to the core once Fabric.with has started it; before that they throw.
package com.crashlytics.android;

import android.content.Context;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static volatile Crashlytics instance;

    private final CrashlyticsCore core;
    private final Answers answers = new Answers();

    Crashlytics(CrashlyticsCore core) {
        this.core = core;
    }

    @Override
    protected void initialize(Context context) {
        instance = this;
    }

    @Override
    protected Kit[] bundledKits() {
        // Only the core and Answers are bundled here; the library's Crashlytics kit also bundles
        // Beta.
        return new Kit[] {core, answers};
    }

    public static void setUserIdentifier(String identifier) {
        started().core.setUserIdentifier(identifier);
    }

    public static void setUserName(String name) {
        started().core.setUserName(name);
    }

    public static void setUserEmail(String email) {
        started().core.setUserEmail(email);
    }

    private static Crashlytics started() {
        Crashlytics kit = instance;
        if (kit == null) {
            throw new IllegalStateException("Crashlytics must be initialized by Fabric.with first");
        }
        return kit;
    }

    public static class Builder {
        private CrashlyticsCore core;

        public Builder core(CrashlyticsCore core) {
            this.core = core;
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics(core != null ? core : new CrashlyticsCore.Builder().build());
        }
    }
}
