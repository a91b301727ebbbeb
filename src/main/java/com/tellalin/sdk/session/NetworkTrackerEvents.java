package com.tellalin.sdk.session;

/**
 * Mediation events of a network, sent as network events with their value.
 */
public enum NetworkTrackerEvents {
    MEDIATION_NETWORK_DEFAULTED(101);

    private final int value;

    NetworkTrackerEvents(int value) {
        this.value = value;
    }

    /**
     * The number sent as the event's "event" value, e.g. 101 for MEDIATION_NETWORK_DEFAULTED.
     */
    public int getValue() {
        return value;
    }
}
