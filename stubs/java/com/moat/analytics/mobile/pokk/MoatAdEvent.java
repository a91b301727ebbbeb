// Stand-in for the third-party ad-measurement (viewability) library that MoatTracker imports: not
// served here. It measures nothing; it only records what the SDK asks of it and answers through
// the listeners, so a run can see the tracking calls.
package com.moat.analytics.mobile.pokk;

/**
 * One video event with the playhead position (ms) it happened at.
 */
public class MoatAdEvent {
    public static final double VOLUME_MUTED = 0.0;
    public static final double VOLUME_UNMUTED = 1.0;

    final MoatAdEventType eventType;
    final int playhead;

    public MoatAdEvent(MoatAdEventType eventType, int playhead) {
        this.eventType = eventType;
        this.playhead = playhead;
    }
}
