/*
 * Binder stub for the map-ready callback. On transaction code 1 it reads a binder from the parcel
 * and turns it into an IGoogleMapDelegate. It then hands that delegate to the abstract a(...) and
 * writes a no-exception reply.
 */
package com.google.android.gms.maps.a;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.internal.maps.zzb;

public abstract class o extends zzb implements n {
    public o() {
        super("com.google.android.gms.maps.internal.IOnMapReadyCallback");
    }

    @Override
    protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != 1) {
            return false;
        }
        IBinder binder = data.readStrongBinder();
        IGoogleMapDelegate delegate;
        // A null binder is passed on as a null delegate and is not wrapped.
        if (binder == null) {
            delegate = null;
        } else {
            // Use the local implementation if present, otherwise wrap the remote binder
            IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.maps.internal.IGoogleMapDelegate");
            // Inside the same process, queryLocalInterface returns the object itself, so no proxy
            // is created.
            delegate = localInterface instanceof IGoogleMapDelegate ? (IGoogleMapDelegate) localInterface : new E(binder);
        }
        a(delegate);
        reply.writeNoException();
        return true;
    }
}
