/*
 * Each constant holds fixed text set by its constructor. Since toString returns that text,
 * concatenating a code gives the message, e.g. "Server error!", not "ERROR_SERVER". name() and
 * valueOf still use the constant names.
 */
package com.tellalin.sdk.enums;

/**
 * Failure reasons. toString() gives the readable text that goes into exception and callback
 * messages, sometimes followed directly by more detail.
 */
public enum ErrorCode {
    ERROR_NO_CONNECTION("No internet connection!"),
    ERROR_CONNECTION("Could not connect to the server!"),
    ERROR_SERVER("Server error!"),
    ERROR_INVALID_URL("Invalid url!"),
    /**
     * This is the only text ending in a space, so detail appended directly stays separated from
     * it.
     */
    ERROR_INVALID_DATA("Invalid data received! "),
    ERROR_NO_ADNETWORK("No ad network available!"),
    ERROR_NO_CAMPAIGN("No campaign available!"),
    ERROR_INVALID_OFFER("Invalid offer!"),
    ERROR_INVALID_CAMPAIGN_OUTSTREAM("Campaign not valid for out-stream!"),
    ERROR_INVALID_CAMPAIGN_360("Campaign needs 360 support!"),
    ERROR_CREATE_VAST("Could not create the VAST campaign!"),
    ERROR_DATABASE_OPEN("Could not open the database!"),
    ERROR_OFFER_TABLE_UPDATE("Could not update the offer table!"),
    ERROR_OFFER_TABLE_INSERT("Could not insert into the offer table!"),
    ERROR_NOTIFICATION_TABLE_INSERT("Could not insert into the notification table!"),
    ERROR_UNKNOWN("Unknown error!");

    private final String message;

    ErrorCode(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        // Returning the message means parsing this text back with valueOf fails; use name() to get
        // the constant's identifier.
        return message;
    }
}
