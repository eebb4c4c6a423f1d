/*
 * Stands for the maps library's
 * com.google.android.gms.maps.internal.IStreetViewPanoramaViewDelegate, cut down to the calls y
 * implements.
 */
package com.google.android.gms.maps.a;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;

public interface IStreetViewPanoramaViewDelegate extends IInterface {
    void onResume() throws RemoteException;

    void onSaveInstanceState(Bundle bundle) throws RemoteException;

    void getStreetViewPanoramaAsync(s callback) throws RemoteException;

    void onStart() throws RemoteException;

    void onCreate(Bundle bundle) throws RemoteException;

    void onPause() throws RemoteException;

    void onStop() throws RemoteException;

    IObjectWrapper getView() throws RemoteException;

    void onDestroy() throws RemoteException;

    void onLowMemory() throws RemoteException;
}
