package com.tellalin.sdk.enums;

/**
 * Ad events. The value is the event code sent in network events; the description is the key of
 * the event's urls in a campaign's or card's tracker map, i.e. the event name the server and the
 * VAST tracking events use. Start and end cards are told apart by the card, not by the key, so both
 * share one key per event.
 */
public enum TellalinEvents {
    /**
     * Values run from 1 to 21 in declaration order and are sent as codes, so keep the existing
     * numbers when adding events.
     */
    VIDEO_EVENT_AD_AVAILABLE(1, "adAvailable"),
    VIDEO_EVENT_CREATIVE_VIEW(2, "creativeView"),
    /**
     * Keys are case-sensitive: video clicks use "ClickTracking" and card clicks "clickTracking".
     * Changing the case breaks lookup in the tracker map.
     */
    VIDEO_EVENT_VIEW_CLICK(3, "ClickTracking"),
    VIDEO_EVENT_PLAY_BUTTON_CLICK(4, "playButtonClick"),
    VIDEO_EVENT_START(5, "start"),
    VIDEO_EVENT_FIRST_QUARTILE(6, "firstQuartile"),
    VIDEO_EVENT_MID_POINT(7, "midpoint"),
    VIDEO_EVENT_THIRD_QUARTILE(8, "thirdQuartile"),
    VIDEO_EVENT_COMPLETE(9, "complete"),
    VIDEO_EVENT_SKIP(10, "skip"),
    VIDEO_EVENT_CLOSE(11, "close"),
    VIDEO_EVENT_GRATIFICATION(12, "gratification"),
    /**
     * This shares "creativeView" with VIDEO_EVENT_CREATIVE_VIEW, so only the value tells the two
     * apart in network events.
     */
    VIDEO_EVENT_START_CARD_VIEW(13, "creativeView"),
    VIDEO_EVENT_START_CARD_CLICK(14, "clickTracking"),
    VIDEO_EVENT_START_CARD_CLOSE(15, "close"),
    VIDEO_EVENT_START_CARD_CALENDAR_ADDED(16, "calendarAdded"),
    VIDEO_EVENT_END_CARD_VIEW(17, "creativeView"),
    VIDEO_EVENT_END_CARD_CLICK(18, "clickTracking"),
    VIDEO_EVENT_END_CARD_CLOSE(19, "close"),
    VIDEO_EVENT_END_CARD_CALENDAR_ADDED(20, "calendarAdded"),
    VIDEO_EVENT_END_CARD_FETCH(21, "fetch");

    private final int value;
    private final String description;

    TellalinEvents(int value, String description) {
        this.value = value;
        this.description = description;
    }

    public int getValue() {
        return value;
    }

    public String getDescription() {
        return description;
    }
}
