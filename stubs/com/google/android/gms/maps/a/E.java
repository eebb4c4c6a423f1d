/*
 * Stands for the maps library's proxy to a map delegate living behind a binder
 * (com.google.android.gms.maps.internal.zzg), without the calls, as o only creates it.
 */
package com.google.android.gms.maps.a;

import android.os.IBinder;

import com.google.android.gms.internal.maps.zza;

public class E extends zza implements IGoogleMapDelegate {
    E(IBinder binder) {
        super(binder, "com.google.android.gms.maps.internal.IGoogleMapDelegate");
    }
}
