/* Stands for the maps library's street view panorama delegate interface; x calls none of it. */
package com.google.android.gms.maps.a;

import android.os.IInterface;

public interface f extends IInterface {
}
