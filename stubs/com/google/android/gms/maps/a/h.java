/* Stands for the maps library's UI settings delegate interface, as far as z calls it. */
package com.google.android.gms.maps.a;

import android.os.IInterface;
import android.os.RemoteException;

public interface h extends IInterface {
    void c(boolean enabled) throws RemoteException;

    void d(boolean enabled) throws RemoteException;
}
