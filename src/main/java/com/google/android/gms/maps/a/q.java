/*
 * Binder stub for the my-location button listener. Transaction code 1 calls
 * onMyLocationButtonClick and sends its boolean result back to the caller.
 */
package com.google.android.gms.maps.a;

import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.internal.maps.zzb;
import com.google.android.gms.internal.maps.zzc;

public abstract class q extends zzb implements p {
    public q() {
        super("com.google.android.gms.maps.internal.IOnMyLocationButtonClickListener");
    }

    @Override
    protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != 1) {
            return false;
        }
        boolean onMyLocationButtonClick = onMyLocationButtonClick();
        reply.writeNoException();
        // The result goes after the no-exception marker, which the caller reads first.
        zzc.writeBoolean(reply, onMyLocationButtonClick);
        return true;
    }
}
