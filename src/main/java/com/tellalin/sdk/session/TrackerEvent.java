package com.tellalin.sdk.session;

/**
 * One entry of a network event report: which network, which event and how many times.
 */
public class TrackerEvent {

    private final int networkId;
    private final int eventValue;
    private final int count;

    /**
     * count is the number of occurrences in one report; trackEvent always sends 1.
     */
    public TrackerEvent(int networkId, int eventValue, int count) {
        this.networkId = networkId;
        this.eventValue = eventValue;
        this.count = count;
    }

    public int getNetworkId() {
        return networkId;
    }

    public int getEventValue() {
        return eventValue;
    }

    public int getCount() {
        return count;
    }
}
