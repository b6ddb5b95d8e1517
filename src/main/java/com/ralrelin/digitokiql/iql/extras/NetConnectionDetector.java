/*
 * Reports whether the device has an active network that is currently connected, using
 * ConnectivityManager from the stored context.
 */
package com.ralrelin.digitokiql.iql.extras;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetConnectionDetector {

    public Context context;

    public NetConnectionDetector(Context context) {
        this.context = context;
    }

    public boolean isConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            // Returns null when there is no default network, so that case and any state other than
            // CONNECTED (for example CONNECTING) yields false.
            NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
            if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED) {
                return true;
            }
        }
        return false;
    }

}
