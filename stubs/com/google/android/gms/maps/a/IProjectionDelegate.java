/*
 * Stands for the maps library's com.google.android.gms.maps.internal.IProjectionDelegate, cut down
 * to the call u implements.
 */
package com.google.android.gms.maps.a;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.model.VisibleRegion;

public interface IProjectionDelegate extends IInterface {
    VisibleRegion getVisibleRegion() throws RemoteException;
}
