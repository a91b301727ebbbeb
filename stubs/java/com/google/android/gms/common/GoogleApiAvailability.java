// Stand-in for Google Play services' GoogleApiAvailability: not served here. It reports Play
// services as available (ConnectionResult.SUCCESS), matching the AdvertisingIdClient stand-in,
// which hands out a plain id.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
