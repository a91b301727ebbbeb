/*
 * Forwards every broadcast it receives to the LocationCallback as a network change.
 */
package com.tellalin.sdk.listeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tellalin.nexagemraid.LocationCallback;

/**
 * Tells the MRAID controller about connectivity and Wi-Fi state broadcasts.
 */
public class ConnectionReceiver extends BroadcastReceiver {
    private final LocationCallback callback;

    public ConnectionReceiver(LocationCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent's action and extras are not read, so any registered broadcast counts as a
        // change.
        callback.onNetworkChanged();
    }
}
