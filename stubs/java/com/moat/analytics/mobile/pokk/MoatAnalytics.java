// Stand-in for the third-party ad-measurement (viewability) library that MoatTracker imports: not
// served here. It measures nothing; it only records what the SDK asks of it and answers through
// the listeners, so a run can see the tracking calls.
package com.moat.analytics.mobile.pokk;

import android.app.Application;
import android.util.Log;

/**
 * Process-wide entry point. start() records the options; the trackers log only when the options
 * enabled logging.
 */
public class MoatAnalytics {
    private static MoatAnalytics instance;

    MoatOptions options;

    private MoatAnalytics() {
    }

    public static synchronized MoatAnalytics getInstance() {
        if (instance == null) {
            instance = new MoatAnalytics();
        }
        return instance;
    }

    public void start(MoatOptions options, Application application) {
        this.options = options;
        log("started for " + application.getPackageName());
    }

    static void log(String message) {
        MoatAnalytics analytics = getInstance();
        if (analytics.options != null && analytics.options.loggingEnabled) {
            Log.i("MeasurementStandIn", message);
        }
    }
}
