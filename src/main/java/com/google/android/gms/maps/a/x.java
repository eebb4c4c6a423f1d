package com.google.android.gms.maps.a;

import android.os.IBinder;

/**
 * Proxy created by t when the panorama binder has no local implementation. It adds no methods of
 * its own.
 */
public final class x extends b.b.a.a.c.b.a_2 implements f {
    x(IBinder binder) {
        super(binder, "com.google.android.gms.maps.internal.IStreetViewPanoramaDelegate");
    }
}
