/*
 * Binder stub for the map long-click listener. Only transaction code 1 is handled: it unparcels a
 * LatLng and passes it to onMapLongClick, which a subclass supplies.
 */
package com.google.android.gms.maps.a;

import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.internal.maps.zzb;
import com.google.android.gms.internal.maps.zzc;
import com.google.android.gms.maps.internal.zzan;
import com.google.android.gms.maps.model.LatLng;

public abstract class m extends zzb implements zzan {
    public m() {
        super("com.google.android.gms.maps.internal.IOnMapLongClickListener");
    }

    @Override
    protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Returning false reports any other code as not handled here.
        if (code != 1) {
            return false;
        }
        onMapLongClick(zzc.zza(data, LatLng.CREATOR));
        // The no-exception marker is written only after the callback returns, so an exception
        // thrown by onMapLongClick skips it.
        reply.writeNoException();
        return true;
    }
}
