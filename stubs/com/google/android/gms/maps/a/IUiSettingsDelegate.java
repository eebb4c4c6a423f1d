/*
 * Stands for the maps library's com.google.android.gms.maps.internal.IUiSettingsDelegate, cut down
 * to the calls z implements.
 */
package com.google.android.gms.maps.a;

import android.os.IInterface;
import android.os.RemoteException;

public interface IUiSettingsDelegate extends IInterface {
    void c(boolean enabled) throws RemoteException;

    void d(boolean enabled) throws RemoteException;
}
