// Stand-in for the third-party ad-measurement (viewability) library that MoatTracker imports: not
// served here. It measures nothing; it only records what the SDK asks of it and answers through
// the listeners, so a run can see the tracking calls.
package com.moat.analytics.mobile.pokk;

/**
 * Start options; only logging is configurable here.
 */
public class MoatOptions {
    public boolean loggingEnabled = false;
}
