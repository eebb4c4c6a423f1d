/*
 * Binder stub for snapshot callbacks. Code 1 unparcels a Bitmap for onSnapshotReady, and code 2
 * wraps the incoming binder as an IObjectWrapper and passes it to b. Any other code returns false.
 */
package com.google.android.gms.maps.a;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.internal.maps.zzb;
import com.google.android.gms.internal.maps.zzc;

public abstract class w extends zzb implements v {
    public w() {
        super("com.google.android.gms.maps.internal.ISnapshotReadyCallback");
    }

    @Override
    protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code == 1) {
            onSnapshotReady(zzc.zza(data, Bitmap.CREATOR));
        } else if (code != 2) {
            return false;
        } else {
            b(IObjectWrapper.Stub.asInterface(data.readStrongBinder()));
        }
        // Both handled codes share this no-exception reply.
        reply.writeNoException();
        return true;
    }
}
