/* Stands for the maps library's projection delegate interface, as far as u calls it. */
package com.google.android.gms.maps.a;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.model.VisibleRegion;

public interface e extends IInterface {
    VisibleRegion l() throws RemoteException;
}
