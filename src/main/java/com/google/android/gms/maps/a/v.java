/*
 * Binder interface for snapshot callbacks, which receive either a Bitmap or a wrapped object
 * through b.
 */
package com.google.android.gms.maps.a;

import android.graphics.Bitmap;
import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;

public interface v extends IInterface {
    void b(IObjectWrapper snapshot) throws RemoteException;

    void onSnapshotReady(Bitmap bitmap) throws RemoteException;
}
