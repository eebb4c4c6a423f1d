/*
 * Stands for the maps library's com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate,
 * cut down to the calls r implements.
 */
package com.google.android.gms.maps.a;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.maps.model.LatLng;

public interface ICameraUpdateFactoryDelegate extends IInterface {
    IObjectWrapper zoomTo(float zoom) throws RemoteException;

    IObjectWrapper newLatLng(LatLng latLng) throws RemoteException;

    IObjectWrapper newLatLngZoom(LatLng latLng, float zoom) throws RemoteException;
}
