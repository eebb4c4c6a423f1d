/* Stands for the maps library's proxy to a map delegate living behind a binder. */
package com.google.android.gms.maps.a;

import android.os.IBinder;

public class E extends b.b.a.a.c.b.a_2 implements b_2 {
    E(IBinder binder) {
        super(binder, "com.google.android.gms.maps.internal.IGoogleMapDelegate");
    }
}
