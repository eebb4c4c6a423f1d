/* Stands for the maps library's map long-click listener interface (the one m receives calls for). */
package com.google.android.gms.maps.a;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;

public interface l extends IInterface {
    void onMapLongClick(LatLng point) throws RemoteException;
}
