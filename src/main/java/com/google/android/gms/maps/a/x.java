/*
 * Client proxy that binds a Street View panorama delegate binder to its interface descriptor and
 * adds no calls of its own.
 */
package com.google.android.gms.maps.a;

import android.os.IBinder;

import com.google.android.gms.internal.maps.zza;

public final class x extends zza implements IStreetViewPanoramaDelegate {
    x(IBinder binder) {
        super(binder, "com.google.android.gms.maps.internal.IStreetViewPanoramaDelegate");
    }
}
