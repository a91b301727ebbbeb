package com.tellalin.sdk.notification;

/**
 * What the notification event tracker reports: the notification, its track id and the event.
 */
public class NotificationDetail {

    /**
     * This class has no setters; the fields are only read through the getters.
     */
    private String id;
    private String trackId;
    private TellalinNotificationEvents event;

    public String getId() {
        return id;
    }

    public String getTrackId() {
        return trackId;
    }

    /**
     * The tracker gets the event's value, e.g. 0 for NOTIFICATION_NONE.
     */
    public TellalinNotificationEvents getEvent() {
        return event;
    }
}
