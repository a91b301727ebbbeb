package com.tellalin.sdk.debugging;

import android.content.Context;
import android.util.Log;

/**
 * SDK log output under the "Tellalin" tag. Every level, errors and stack traces included, is
 * written only while logging is switched on (the manifest's isDebugEnabled); it is off by default.
 */
public class Logger {

    private static final String TAG = "Tellalin";
    /**
     * One switch for the whole process, shared by every level.
     */
    private static boolean shouldLog = false;

    public static void setShouldLog(Context context, boolean shouldLog) {
        Logger.shouldLog = shouldLog;
    }

    public static boolean getShouldLog() {
        return shouldLog;
    }

    public static void d(String message) {
        if (shouldLog)
            Log.d(TAG, message);
    }

    public static void i(String message) {
        if (shouldLog)
            Log.i(TAG, message);
    }

    public static void e(String message) {
        if (shouldLog)
            Log.e(TAG, message);
    }

    /**
     * Tracker urls of a campaign, one line each, between "Begin" and "End" lines.
     */
    public static void logTracker(String message) {
        // Written at the debug level, the same as d().
        if (shouldLog)
            Log.d(TAG, message);
    }

    public static void printStackTrace(Throwable throwable) {
        if (shouldLog)
            Log.e(TAG, throwable.toString(), throwable);
    }

    /**
     * message takes the place of throwable.toString() as the log text.
     */
    public static void printStackTrace(String message, Throwable throwable) {
        if (shouldLog)
            Log.e(TAG, message, throwable);
    }
}
