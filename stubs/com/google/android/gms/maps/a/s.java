/*
 * Stands for the maps library's street view panorama ready callback interface
 * (com.google.android.gms.maps.internal.zzbp, the one t receives calls for).
 */
package com.google.android.gms.maps.a;

import android.os.IInterface;
import android.os.RemoteException;

public interface s extends IInterface {
    void a(IStreetViewPanoramaDelegate delegate) throws RemoteException;
}
