package com.tellalin.sdk.notification;

/**
 * Notification events sent to the notification event tracker, as their value.
 */
public enum TellalinNotificationEvents {
    NOTIFICATION_NONE(0);

    private final int value;

    TellalinNotificationEvents(int value) {
        this.value = value;
    }

    /**
     * The tracker is sent this number, not the constant's name.
     */
    public int getValue() {
        return value;
    }
}
