/*
 * Reports connectivity by asking the system connectivity service for its active network. It
 * answers false when the service or an active network is missing.
 */
package com.welbelia.privacymanager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's active network, as the connectivity service reports it.
 */
public class ActiveNetwork implements IActiveNetwork {

    @Override
    public boolean isConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        // getActiveNetworkInfo returns null when no network is active.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
