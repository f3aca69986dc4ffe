/*
 * Tells whether the device has an active network that is connected, through one lazily made shared
 * instance.
 */
package com.renravio.launcher.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dordano.StarApp;

public class NetworkUtils {
    private static NetworkUtils mInstance;

    public static synchronized NetworkUtils getInstance() {
        if (mInstance == null) {
            mInstance = new NetworkUtils();
        }
        return mInstance;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) StarApp.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // With no active network, info is null and this returns false; a network that is still
        // connecting also counts as false.
        return info != null && info.isConnected();
    }
}
