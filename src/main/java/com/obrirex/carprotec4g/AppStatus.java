package com.obrirex.carprotec4g;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network. The server calls check it before they start.
 */
public class AppStatus {

    private static AppStatus instance;

    public static AppStatus getInstance(Context c) {
        if (instance == null) {
            instance = new AppStatus();
        }
        return instance;
    }

    public boolean isOnline(Context c) {
        ConnectivityManager connManager = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
