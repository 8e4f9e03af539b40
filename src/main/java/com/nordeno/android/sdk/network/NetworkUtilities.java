package com.nordeno.android.sdk.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.nordeno.android.sdk.SDKApplication;

/**
 * Remembers whether the device has a connection.
 */
public class NetworkUtilities {

    private static volatile boolean online;

    /**
     * Asks ConnectivityManager for the active network and remembers whether it is connected.
     */
    public static void setNetworkStatus() {
        ConnectivityManager manager = (ConnectivityManager) SDKApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        online = info != null && info.isConnected();
    }

    /**
     * @return the status found by the last setNetworkStatus()
     */
    public static boolean isOnline() {
        return online;
    }
}
