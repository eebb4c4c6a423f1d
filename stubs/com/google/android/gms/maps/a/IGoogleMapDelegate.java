/*
 * Stands for the maps library's com.google.android.gms.maps.internal.IGoogleMapDelegate, without
 * its calls; o only passes it on.
 */
package com.google.android.gms.maps.a;

import android.os.IInterface;

public interface IGoogleMapDelegate extends IInterface {
}
