/*
 * Stands for the maps library's street view panorama ready callback interface (the one t receives
 * calls for).
 */
package com.google.android.gms.maps.a;

import android.os.IInterface;
import android.os.RemoteException;

public interface s extends IInterface {
    void a(f delegate) throws RemoteException;
}
