/*
 * Turns each connectivity broadcast into one static flag: no active network, or one that is not
 * connected, stores false.
 */
package com.miletia.wildboar.boarsounds;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

// Receives android.net.conn.CONNECTIVITY_CHANGE and keeps the last answer for isConnected().
// Until the first such broadcast the app counts as connected.
public class ConnectivityChecker extends BroadcastReceiver {
    /**
     * volatile so that a reader on another thread sees the receiver's latest write; being static,
     * it outlives each receiver instance.
     */
    private static volatile boolean connected = true;

    public static boolean isConnected() {
        return connected;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        connected = network != null && network.isConnected();
    }
}
