/*
 * Binder interface for a handler of my-location button clicks that returns a boolean.
 */
package com.google.android.gms.maps.a;

import android.os.IInterface;
import android.os.RemoteException;

public interface p extends IInterface {
    boolean onMyLocationButtonClick() throws RemoteException;
}
