package com.tellalin.sdk.enums;

/**
 * Store of an in-app purchase, sent as its value.
 */
public enum IAPStoreType {
    /**
     * The only store; it is sent as the value 0.
     */
    NONE(0);

    private final int value;

    IAPStoreType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
