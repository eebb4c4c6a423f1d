package com.google.android.gms.maps.a;

import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;

/**
 * Stub side of the map long-click listener; only transaction code 1 is handled, and it carries a
 * LatLng.
 */
public abstract class m extends b.b.a.a.c.b.g implements l {
    public m() {
        super("com.google.android.gms.maps.internal.IOnMapLongClickListener");
    }

    @Override
    protected final boolean a(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != 1) {
            return false;
        }
        // Nothing is written to reply before the callback returns.
        onMapLongClick(b.b.a.a.c.b.h.a(data, LatLng.CREATOR));
        reply.writeNoException();
        return true;
    }
}
