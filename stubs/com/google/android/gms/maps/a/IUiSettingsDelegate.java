/*
 * Stands for the maps library's com.google.android.gms.maps.internal.IUiSettingsDelegate, cut down
 * to the calls z implements.
 */
package com.google.android.gms.maps.a;

import android.os.IInterface;
import android.os.RemoteException;

public interface IUiSettingsDelegate extends IInterface {
    void setMyLocationButtonEnabled(boolean enabled) throws RemoteException;

    void setCompassEnabled(boolean enabled) throws RemoteException;
}
