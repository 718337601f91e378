package com.syrorex.webapp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class DetectConnection {

    /**
     * Returns true when the device has NO connected network; Splash reads true as "offline".
     */
    public static boolean checkInternetConnection(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network gives null. Both that case and a network that is present but not
        // connected count as offline.
        return networkInfo == null || !networkInfo.isConnected();
    }
}
