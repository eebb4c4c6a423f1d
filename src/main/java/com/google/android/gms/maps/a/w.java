package com.google.android.gms.maps.a;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;

public abstract class w extends b.b.a.a.c.b.g implements v {
    public w() {
        super("com.google.android.gms.maps.internal.ISnapshotReadyCallback");
    }

    @Override
    protected final boolean a(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Code 1 carries a Bitmap and code 2 a binder. Any other code returns false and writes
        // nothing to reply.
        if (code == 1) {
            onSnapshotReady(b.b.a.a.c.b.h.a(data, Bitmap.CREATOR));
        } else if (code != 2) {
            return false;
        } else {
            b(IObjectWrapper.Stub.asInterface(data.readStrongBinder()));
        }
        reply.writeNoException();
        return true;
    }
}
