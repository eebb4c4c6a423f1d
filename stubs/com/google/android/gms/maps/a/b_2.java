/* Stands for the maps library's map delegate interface; o only passes it on. */
package com.google.android.gms.maps.a;

import android.os.IInterface;

public interface b_2 extends IInterface {
}
