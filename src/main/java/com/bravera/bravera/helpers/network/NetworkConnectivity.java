package com.bravera.bravera.helpers.network;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * Methods to check for network connectivity
 */
public class NetworkConnectivity {

    /**
     * Checks if the Android device has ANY network connection whatsoever
     * @return true for SUCCESS, false for FAILURE
     */
    public static Boolean isNetworkAvailable(Application app) {
        ConnectivityManager connectivityManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Android v6 (API Level 23) introduced this new system
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network network = connectivityManager.getActiveNetwork();
            if (network == null) {
                return false;
            }
            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
            // Only checks that one of the four listed transports is present, not that the network
            // reaches the internet. A network with only other transports counts as unavailable.
            return networkCapabilities == null ? false : (
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH));
        }
        // Otherwise, use the old checking system
        else {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            // Only a connected network counts. One that is still connecting returns false.
            return !(activeNetwork == null || !activeNetwork.isConnected());
        }
    }

}
