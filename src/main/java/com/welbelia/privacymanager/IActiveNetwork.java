package com.welbelia.privacymanager;

import android.content.Context;

/**
 * Tells whether a network is connected now, which decides between the online and the bundled
 * privacy policy.
 */
public interface IActiveNetwork {

    boolean isConnected(Context context);
}
