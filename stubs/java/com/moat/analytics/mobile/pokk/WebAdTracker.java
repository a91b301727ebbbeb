// Stand-in for the third-party ad-measurement (viewability) library that MoatTracker imports: not
// served here. It measures nothing; it only records what the SDK asks of it and answers through
// the listeners, so a run can see the tracking calls.
package com.moat.analytics.mobile.pokk;

import android.webkit.WebView;

/**
 * Tracker for an ad shown in a WebView. It records whether tracking is on and tells its listener
 * when it starts and stops.
 */
public class WebAdTracker {
    final WebView webView;
    TrackerListener listener;
    boolean tracking = false;

    WebAdTracker(WebView webView) {
        this.webView = webView;
    }

    public void setListener(TrackerListener listener) {
        this.listener = listener;
    }

    public void removeListener() {
        this.listener = null;
    }

    public void startTracking() {
        if (webView == null) {
            MoatAnalytics.log("web ad tracking failed to start: no web view");
            if (listener != null) {
                listener.onTrackingFailedToStart("no web view to track");
            }
            return;
        }
        tracking = true;
        MoatAnalytics.log("web ad tracking started");
        if (listener != null) {
            listener.onTrackingStarted("web ad tracking started");
        }
    }

    public void stopTracking() {
        if (tracking) {
            tracking = false;
            MoatAnalytics.log("web ad tracking stopped");
            if (listener != null) {
                listener.onTrackingStopped("web ad tracking stopped");
            }
        }
    }
}
