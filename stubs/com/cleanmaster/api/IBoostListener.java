// Stand-in for the Clean Master boost API's listener interface (not served): an AIDL-style
// interface the boost service calls back while it cleans. Only in-process binders are served.
package com.cleanmaster.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IBoostListener extends IInterface {
    void onBoostStart() throws RemoteException;

    void onBoosting(String pkg) throws RemoteException;

    void onBoostFinished(int code) throws RemoteException;

    abstract class Stub extends Binder implements IBoostListener {
        private static final String DESCRIPTOR = "com.cleanmaster.api.IBoostListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The listener behind the binder, or null for none; a binder of another process is refused. */
        public static IBoostListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IBoostListener) {
                return (IBoostListener) local;
            }
            // Where a generated AIDL stub would return a forwarding proxy for a remote binder,
            // this one throws.
            throw new IllegalArgumentException("not an in-process " + DESCRIPTOR + " binder: only those are served");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
