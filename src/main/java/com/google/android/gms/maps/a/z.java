/*
 * Client proxy for remote map UI settings. Each setter parcels one boolean and sends it without
 * reading a reply: code 3 for the my-location button and code 2 for the compass.
 */
package com.google.android.gms.maps.a;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.internal.maps.zza;
import com.google.android.gms.internal.maps.zzc;

public final class z extends zza implements IUiSettingsDelegate {
    z(IBinder binder) {
        super(binder, "com.google.android.gms.maps.internal.IUiSettingsDelegate");
    }

    @Override
    public final void setMyLocationButtonEnabled(boolean enabled) throws RemoteException {
        Parcel data = zza();
        zzc.writeBoolean(data, enabled);
        zzb(3, data);
    }

    @Override
    public final void setCompassEnabled(boolean enabled) throws RemoteException {
        Parcel data = zza();
        zzc.writeBoolean(data, enabled);
        zzb(2, data);
    }
}
