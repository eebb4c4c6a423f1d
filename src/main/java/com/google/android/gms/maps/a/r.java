package com.google.android.gms.maps.a;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.maps.model.LatLng;

public final class r extends b.b.a.a.c.b.a_2 implements a_2 {
    r(IBinder binder) {
        super(binder, "com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate");
    }

    @Override
    public final IObjectWrapper a(float zoom) throws RemoteException {
        Parcel data = t();
        data.writeFloat(zoom);
        Parcel reply = a(4, data);
        IObjectWrapper update = IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return update;
    }

    @Override
    public final IObjectWrapper a(LatLng latLng) throws RemoteException {
        Parcel data = t();
        b.b.a.a.c.b.h.a(data, latLng);
        Parcel reply = a(8, data);
        IObjectWrapper update = IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return update;
    }

    @Override
    public final IObjectWrapper a(LatLng latLng, float zoom) throws RemoteException {
        Parcel data = t();
        b.b.a.a.c.b.h.a(data, latLng);
        data.writeFloat(zoom);
        Parcel reply = a(9, data);
        IObjectWrapper update = IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return update;
    }
}
