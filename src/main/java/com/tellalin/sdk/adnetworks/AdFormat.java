package com.tellalin.sdk.adnetworks;

/**
 * Ad format as numbered by the mediation response's "adFormat".
 */
public enum AdFormat {
    /**
     * The numbers are compared as raw ints with the response's adFormat, so renumbering breaks
     * matching.
     */
    VIDEO(1),
    BANNER(2);

    private final int value;

    AdFormat(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
