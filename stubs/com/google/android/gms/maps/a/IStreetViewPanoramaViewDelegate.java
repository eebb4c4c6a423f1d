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
    void a() throws RemoteException;

    void a(Bundle bundle) throws RemoteException;

    void a(s callback) throws RemoteException;

    void b() throws RemoteException;

    void b(Bundle bundle) throws RemoteException;

    void c() throws RemoteException;

    void d() throws RemoteException;

    IObjectWrapper j() throws RemoteException;

    void onDestroy() throws RemoteException;

    void onLowMemory() throws RemoteException;
}
