/*
 * Binder stub for the Street View panorama ready callback. On transaction code 1 it reads a binder
 * and resolves it to an IStreetViewPanoramaDelegate. It prefers an in-process object and otherwise
 * wraps the binder in the proxy x. It then passes the delegate to a(...) and writes a no-exception
 * reply.
 */
package com.google.android.gms.maps.a;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.internal.maps.zzb;

public abstract class t extends zzb implements s {
    public t() {
        super("com.google.android.gms.maps.internal.IOnStreetViewPanoramaReadyCallback");
    }

    @Override
    protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Any other code returns false to mark it as not handled.
        if (code != 1) {
            return false;
        }
        IBinder binder = data.readStrongBinder();
        IStreetViewPanoramaDelegate delegate;
        // A null binder yields a null delegate instead of a proxy.
        if (binder == null) {
            delegate = null;
        } else {
            // Use the local implementation if present, otherwise wrap the remote binder
            IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.maps.internal.IStreetViewPanoramaDelegate");
            delegate = localInterface instanceof IStreetViewPanoramaDelegate ? (IStreetViewPanoramaDelegate) localInterface : new x(binder);
        }
        a(delegate);
        reply.writeNoException();
        return true;
    }
}
