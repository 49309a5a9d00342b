/*
 * Static helper that answers whether the device has a connected active network and whether Wi-Fi
 * is connected. The ConnectivityManager is looked up lazily from MainManager's context on first
 * use and cached in a static field. isWifiConnectted relies on isConnected having filled that
 * cache.
 */
package com.zentefen.communication.connectivity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zentefen.model.MainManager;
import com.zentefen.utilities.Log;

public class ConnectivitySample {
    private static ConnectivityManager mConnectivityManager;
    
    private ConnectivitySample() {}

    public static boolean isConnected() {
        boolean isConnected = false;
        // If the lookup throws or yields null, the answer is false and the lookup is tried again
        // on the next call.
        if (mConnectivityManager == null) {
            try {
                mConnectivityManager = (ConnectivityManager) MainManager.getInstance().getContext()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);

                if (mConnectivityManager == null) {
                    return isConnected;
                }
            } catch (Exception e) {
                Log.v("ConnectivitySample", "Cannot getSystemService(Context.CONNECTIVITY_SERVICE)", e);
                return isConnected; 
            }
        }

        NetworkInfo activeNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
        // A null active network info, as when no network exists, means not connected.
        isConnected = (activeNetworkInfo == null) ? false : activeNetworkInfo.isConnected();
        return isConnected;

    }

    public static boolean isWifiConnectted() {
        boolean isConnected;
        // Calling isConnected first guarantees mConnectivityManager is set before getNetworkInfo
        // is used on it.
        if (isConnected()) {
            NetworkInfo mWifi = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            isConnected = (mWifi != null) && mWifi.isConnected();
        } else {
            isConnected = false;
        }
        return isConnected;
    }
}
