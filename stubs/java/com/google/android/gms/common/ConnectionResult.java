// Stand-in for Google Play services' ConnectionResult: not served here. Only the SUCCESS code that
// the SDK compares against.
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
}
