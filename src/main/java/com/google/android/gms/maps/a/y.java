package com.google.android.gms.maps.a;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;

/**
 * The transaction codes sent here must match the remote view delegate. The void calls never read a
 * reply.
 */
public final class y extends b.b.a.a.c.b.a_2 implements g {
    y(IBinder binder) {
        super(binder, "com.google.android.gms.maps.internal.IStreetViewPanoramaViewDelegate");
    }

    @Override
    public final void a() throws RemoteException {
        b(3, t());
    }

    @Override
    public final void a(Bundle bundle) throws RemoteException {
        Parcel data = t();
        b.b.a.a.c.b.h.a(data, bundle);
        Parcel reply = a(7, data);
        // A nonzero flag means bundle data follows and is read into the caller's bundle in place.
        // A zero flag leaves that bundle as it was.
        if (reply.readInt() != 0) {
            bundle.readFromParcel(reply);
        }
        reply.recycle();
    }

    @Override
    public final void a(s callback) throws RemoteException {
        Parcel data = t();
        b.b.a.a.c.b.h.a(data, callback);
        b(9, data);
    }

    @Override
    public final void b() throws RemoteException {
        b(10, t());
    }

    @Override
    public final void b(Bundle bundle) throws RemoteException {
        Parcel data = t();
        b.b.a.a.c.b.h.a(data, bundle);
        b(2, data);
    }

    @Override
    public final void c() throws RemoteException {
        b(4, t());
    }

    @Override
    public final void d() throws RemoteException {
        b(11, t());
    }

    @Override
    public final IObjectWrapper j() throws RemoteException {
        // The binder is wrapped before the reply is recycled.
        Parcel reply = a(8, t());
        IObjectWrapper panorama = IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return panorama;
    }

    @Override
    public final void onDestroy() throws RemoteException {
        b(5, t());
    }

    @Override
    public final void onLowMemory() throws RemoteException {
        b(6, t());
    }
}
