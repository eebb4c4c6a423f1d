/*
 * Client proxy that forwards a Street View panorama view's lifecycle to a remote delegate, one
 * transaction code per call: 2 onCreate, 3 onResume, 4 onPause, 5 onDestroy, 6 onLowMemory, 7
 * onSaveInstanceState, 8 getView, 9 getStreetViewPanoramaAsync, 10 onStart, 11 onStop. Calls with
 * nothing to read back go through zzb. onSaveInstanceState and getView use zza and read the reply
 * before recycling it.
 */
package com.google.android.gms.maps.a;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.internal.maps.zza;
import com.google.android.gms.internal.maps.zzc;

public final class y extends zza implements IStreetViewPanoramaViewDelegate {
    y(IBinder binder) {
        super(binder, "com.google.android.gms.maps.internal.IStreetViewPanoramaViewDelegate");
    }

    @Override
    public final void onResume() throws RemoteException {
        zzb(3, zza());
    }

    @Override
    public final void onSaveInstanceState(Bundle bundle) throws RemoteException {
        Parcel data = zza();
        zzc.zza(data, bundle);
        Parcel reply = zza(7, data);
        // A non-zero int means a Bundle follows. Its entries are read into the caller's bundle, so
        // the saved state comes back through the argument, not as a return value.
        if (reply.readInt() != 0) {
            bundle.readFromParcel(reply);
        }
        reply.recycle();
    }

    @Override
    public final void getStreetViewPanoramaAsync(s callback) throws RemoteException {
        Parcel data = zza();
        zzc.zza(data, callback);
        zzb(9, data);
    }

    @Override
    public final void onStart() throws RemoteException {
        zzb(10, zza());
    }

    @Override
    public final void onCreate(Bundle bundle) throws RemoteException {
        Parcel data = zza();
        zzc.zza(data, bundle);
        zzb(2, data);
    }

    @Override
    public final void onPause() throws RemoteException {
        zzb(4, zza());
    }

    @Override
    public final void onStop() throws RemoteException {
        zzb(11, zza());
    }

    @Override
    public final IObjectWrapper getView() throws RemoteException {
        Parcel reply = zza(8, zza());
        IObjectWrapper view = IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return view;
    }

    @Override
    public final void onDestroy() throws RemoteException {
        zzb(5, zza());
    }

    @Override
    public final void onLowMemory() throws RemoteException {
        zzb(6, zza());
    }
}
