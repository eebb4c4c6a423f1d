/*
 * Stands for the maps library's com.google.android.gms.maps.internal.IStreetViewPanoramaDelegate,
 * without its calls; x implements none of them.
 */
package com.google.android.gms.maps.a;

import android.os.IInterface;

public interface IStreetViewPanoramaDelegate extends IInterface {
}
