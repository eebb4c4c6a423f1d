package com.google.android.gms.maps.a;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Code 3 and code 2 go to different remote settings, so the two setters must not be swapped.
 */
public final class z extends b.b.a.a.c.b.a_2 implements h {
    z(IBinder binder) {
        super(binder, "com.google.android.gms.maps.internal.IUiSettingsDelegate");
    }

    @Override
    public final void c(boolean enabled) throws RemoteException {
        Parcel data = t();
        b.b.a.a.c.b.h.a(data, enabled);
        b(3, data);
    }

    @Override
    public final void d(boolean enabled) throws RemoteException {
        Parcel data = t();
        b.b.a.a.c.b.h.a(data, enabled);
        b(2, data);
    }
}
