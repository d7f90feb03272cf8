// Stand-in for the Clean Master boost API (not served): an AIDL-style interface of the boost
// service the plug-in binds to; it takes a listener and starts a boost that spares the given
// packages. Only in-process binders are served.
package com.cleanmaster.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

public interface IBoostApi extends IInterface {
    void setBoostListener(IBoostListener listener) throws RemoteException;

    void startBoost(List<String> whitePackages) throws RemoteException;

    abstract class Stub extends Binder implements IBoostApi {
        private static final String DESCRIPTOR = "com.cleanmaster.api.IBoostApi";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service behind the binder, or null for none; a binder of another process is refused. */
        public static IBoostApi asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IBoostApi) {
                return (IBoostApi) local;
            }
            // Generated AIDL stubs wrap a binder of another process in a proxy that forwards
            // calls; this stub throws instead.
            throw new IllegalArgumentException("not an in-process " + DESCRIPTOR + " binder: only those are served");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
