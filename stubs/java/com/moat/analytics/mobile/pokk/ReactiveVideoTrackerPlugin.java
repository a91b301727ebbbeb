// Stand-in for the third-party ad-measurement (viewability) library that MoatTracker imports: not
// served here. It measures nothing; it only records what the SDK asks of it and answers through
// the listeners, so a run can see the tracking calls.
package com.moat.analytics.mobile.pokk;

/**
 * Names the partner a video tracker reports for.
 */
public class ReactiveVideoTrackerPlugin {
    final String partnerId;

    public ReactiveVideoTrackerPlugin(String partnerId) {
        this.partnerId = partnerId;
    }
}
