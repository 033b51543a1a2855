package com.sybedor.miravik.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sybedor.miravik.vehicle.VehicleSettings;

/**
 * Registered by MainActivity for CONNECTIVITY_ACTION while it is resumed. Logs each change of the
 * network state, read from VehicleSettings.isNetworkConnected.
 */
public class ConnectivityStatusReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            return;
        }
        boolean connected = VehicleSettings.getInstance().isNetworkConnected();
        LvmLogger.debugTrace("Network connectivity changed, connected: " + connected);
    }
}
