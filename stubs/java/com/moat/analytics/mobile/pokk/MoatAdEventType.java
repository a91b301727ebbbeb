// Stand-in for the third-party ad-measurement (viewability) library that MoatTracker imports: not
// served here. It measures nothing; it only records what the SDK asks of it and answers through
// the listeners, so a run can see the tracking calls.
package com.moat.analytics.mobile.pokk;

/**
 * Video events the SDK can report to a video tracker.
 */
public enum MoatAdEventType {
    AD_EVT_FIRST_QUARTILE,
    AD_EVT_MID_POINT,
    AD_EVT_THIRD_QUARTILE,
    AD_EVT_COMPLETE,
    AD_EVT_PAUSED,
    AD_EVT_PLAYING,
    AD_EVT_START,
    AD_EVT_STOPPED,
    AD_EVT_SKIPPED
}
