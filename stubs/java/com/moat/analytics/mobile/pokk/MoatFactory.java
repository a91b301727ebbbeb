// Stand-in for the third-party ad-measurement (viewability) library that MoatTracker imports: not
// served here. It measures nothing; it only records what the SDK asks of it and answers through
// the listeners, so a run can see the tracking calls.
package com.moat.analytics.mobile.pokk;

import android.webkit.WebView;

/**
 * Makes the web and video trackers.
 */
public class MoatFactory {

    public static MoatFactory create() {
        return new MoatFactory();
    }

    public WebAdTracker createWebAdTracker(WebView webView) {
        return new WebAdTracker(webView);
    }

    public ReactiveVideoTracker createCustomTracker(ReactiveVideoTrackerPlugin plugin) {
        return new ReactiveVideoTracker(plugin.partnerId);
    }
}
