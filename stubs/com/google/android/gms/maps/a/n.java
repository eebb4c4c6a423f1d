/*
 * Stands for the maps library's map-ready callback interface
 * (com.google.android.gms.maps.internal.zzap, the one o receives calls for).
 */
package com.google.android.gms.maps.a;

import android.os.IInterface;
import android.os.RemoteException;

public interface n extends IInterface {
    void a(IGoogleMapDelegate delegate) throws RemoteException;
}
