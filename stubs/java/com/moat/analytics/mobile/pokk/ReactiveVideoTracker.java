// Stand-in for the third-party ad-measurement (viewability) library that MoatTracker imports: not
// served here. It measures nothing; it only records what the SDK asks of it and answers through
// the listeners, so a run can see the tracking calls.
package com.moat.analytics.mobile.pokk;

import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Tracker for a video ad the SDK plays itself. trackVideoAd starts a session for the ad ids and view;
 * while it runs, dispatched events are recorded and reported to the video listener. Events outside
 * a session are dropped.
 */
public class ReactiveVideoTracker {
    final String partnerId;
    final List<MoatAdEvent> events = new ArrayList<>();
    TrackerListener listener;
    VideoTrackerListener videoListener;
    Map<String, String> adIds;
    boolean tracking = false;

    ReactiveVideoTracker(String partnerId) {
        this.partnerId = partnerId;
    }

    public void setListener(TrackerListener listener) {
        this.listener = listener;
    }

    public void setVideoListener(VideoTrackerListener videoListener) {
        this.videoListener = videoListener;
    }

    public void removeListener() {
        this.listener = null;
    }

    public void removeVideoListener() {
        this.videoListener = null;
    }

    /**
     * A session needs a view to watch; without one it fails to start and false is returned.
     */
    public boolean trackVideoAd(Map<String, String> adIds, int duration, View adView) {
        if (adView == null) {
            MoatAnalytics.log("video tracking failed to start: no view");
            if (listener != null) {
                listener.onTrackingFailedToStart("no view to track");
            }
            return false;
        }
        this.adIds = adIds;
        this.tracking = true;
        MoatAnalytics.log("video tracking started for partner " + partnerId + ", duration " + duration);
        if (listener != null) {
            listener.onTrackingStarted("video tracking started for partner " + partnerId);
        }
        return true;
    }

    public void dispatchEvent(MoatAdEvent event) {
        if (!tracking) {
            return;
        }
        events.add(event);
        MoatAnalytics.log("video event " + event.eventType + " at " + event.playhead);
        if (videoListener != null) {
            videoListener.onVideoEventReported(event.eventType);
        }
    }

    public void setPlayerVolume(double volume) {
        MoatAnalytics.log("player volume " + volume);
    }

    public void stopTracking() {
        if (tracking) {
            tracking = false;
            MoatAnalytics.log("video tracking stopped after " + events.size() + " events");
            if (listener != null) {
                listener.onTrackingStopped("video tracking stopped");
            }
        }
    }
}
