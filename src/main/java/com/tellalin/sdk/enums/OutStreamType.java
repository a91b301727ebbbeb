package com.tellalin.sdk.enums;

/**
 * Out-stream kind of a placement. A nonzero value is sent as the video placement type (4 is the
 * in-feed placement); NONE is a full-screen placement.
 */
public enum OutStreamType {
    /**
     * 0 marks a full-screen placement and is never sent, so it must stay zero.
     */
    NONE(0),
    IN_FEED(4);

    private final int value;

    OutStreamType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
