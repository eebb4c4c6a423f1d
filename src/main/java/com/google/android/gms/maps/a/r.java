package com.google.android.gms.maps.a;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.internal.maps.zza;
import com.google.android.gms.internal.maps.zzc;
import com.google.android.gms.maps.model.LatLng;

public final class r extends zza implements ICameraUpdateFactoryDelegate {
    r(IBinder binder) {
        super(binder, "com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate");
    }

    @Override
    public final IObjectWrapper zoomTo(float zoom) throws RemoteException {
        Parcel data = zza();
        data.writeFloat(zoom);
        Parcel reply = zza(4, data);
        IObjectWrapper update = IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return update;
    }

    @Override
    public final IObjectWrapper newLatLng(LatLng latLng) throws RemoteException {
        Parcel data = zza();
        zzc.zza(data, latLng);
        Parcel reply = zza(8, data);
        IObjectWrapper update = IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return update;
    }

    @Override
    public final IObjectWrapper newLatLngZoom(LatLng latLng, float zoom) throws RemoteException {
        Parcel data = zza();
        zzc.zza(data, latLng);
        data.writeFloat(zoom);
        Parcel reply = zza(9, data);
        IObjectWrapper update = IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return update;
    }
}
