/* Stands for the maps library's camera update factory delegate interface, as far as r calls it. */
package com.google.android.gms.maps.a;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;

public interface a_2 extends IInterface {
    b.b.a.a.b.b_2 a(float zoom) throws RemoteException;

    b.b.a.a.b.b_2 a(LatLng latLng) throws RemoteException;

    b.b.a.a.b.b_2 a(LatLng latLng, float zoom) throws RemoteException;
}
