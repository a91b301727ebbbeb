package com.tellalin.sdk.models;

import java.io.Serializable;
import java.util.TimeZone;

/**
 * A calendar event offered by a card or an MRAID creative. Start and end are "yyyy-MM-dd HH:mm"
 * in the event's time zone (the device's when none is set). A frequency ("daily", "weekly",
 * "monthly", "yearly") repeats the event, frequency count times when a count is given.
 */
public class CalendarData implements Serializable {

    /**
     * All fields are plain text as given and may be null; nothing is checked here.
     */
    private String title;
    private String description;
    private String startTime;
    private String endTime;
    private String frequency;
    /**
     * Kept as text, not a number; it counts how many times the frequency repeats.
     */
    private String frequencyCount;
    private String location;
    private String attendees;
    private String organizer;
    /**
     * TimeZone is Serializable, so the event stays serializable with it set.
     */
    private TimeZone timeZone;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getFrequency() {
        return frequency;
    }

    public void setFrequency(String frequency) {
        this.frequency = frequency;
    }

    public String getFrequencyCount() {
        return frequencyCount;
    }

    public void setFrequencyCount(String frequencyCount) {
        this.frequencyCount = frequencyCount;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    /**
     * Comma separated e-mail addresses.
     */
    public String getAttendees() {
        return attendees;
    }

    public void setAttendees(String attendees) {
        this.attendees = attendees;
    }

    public String getOrganizer() {
        return organizer;
    }

    public void setOrganizer(String organizer) {
        this.organizer = organizer;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }
}
