package com.google.android.gms.maps.a;

import android.os.Parcel;
import android.os.RemoteException;

public abstract class q extends b.b.a.a.c.b.g implements p {
    public q() {
        super("com.google.android.gms.maps.internal.IOnMyLocationButtonClickListener");
    }

    @Override
    protected final boolean a(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != 1) {
            return false;
        }
        // The no-exception header goes before the boolean, in the order the caller reads the
        // reply.
        boolean onMyLocationButtonClick = onMyLocationButtonClick();
        reply.writeNoException();
        b.b.a.a.c.b.h.a(reply, onMyLocationButtonClick);
        return true;
    }
}
