/* Stands for the maps library's camera update factory delegate interface, as far as r calls it. */
package com.google.android.gms.maps.a;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.maps.model.LatLng;

public interface a_2 extends IInterface {
    IObjectWrapper a(float zoom) throws RemoteException;

    IObjectWrapper a(LatLng latLng) throws RemoteException;

    IObjectWrapper a(LatLng latLng, float zoom) throws RemoteException;
}
