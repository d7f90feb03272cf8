// Stand-in for Fabric's kit base class (not served): a service Fabric.with starts, with the kits
// it bundles started alongside it.
package io.fabric.sdk.android;

import android.content.Context;

/**
 * Fabric's own kits start in doInBackground(), not initialize(Context).
 */
public abstract class Kit {
    /** Starts this kit for the application; a throw makes the whole initialisation fail. */
    protected abstract void initialize(Context context) throws Exception;

    /** The kits bundled in this one, started after it. */
    protected Kit[] bundledKits() {
        return new Kit[0];
    }
}
