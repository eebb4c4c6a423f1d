/*
 * Client proxy for the remote projection delegate. getVisibleRegion sends transaction 3 with an
 * empty request and unparcels a VisibleRegion from the reply.
 */
package com.google.android.gms.maps.a;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.internal.maps.zza;
import com.google.android.gms.internal.maps.zzc;
import com.google.android.gms.maps.model.VisibleRegion;

public final class u extends zza implements IProjectionDelegate {
    u(IBinder binder) {
        super(binder, "com.google.android.gms.maps.internal.IProjectionDelegate");
    }

    @Override
    public final VisibleRegion getVisibleRegion() throws RemoteException {
        Parcel reply = zza(3, zza());
        VisibleRegion visibleRegion = zzc.zza(reply, VisibleRegion.CREATOR);
        // The reply is recycled only after the region has been read out of it.
        reply.recycle();
        return visibleRegion;
    }
}
