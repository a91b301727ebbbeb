package com.tellalin.vast;

import java.io.Serializable;

/**
 * A VAST time value ("HH:MM:SS"), kept as its hour, minute and second parts. Immutable: the with
 * methods return a copy with that part replaced.
 */
public final class Duration implements Serializable {
    /**
     * Shared zero value, safe to reuse because the class is immutable.
     */
    public static final Duration ZERO = new Duration(0L, 0L, 0L);

    private final long hours;
    private final long minutes;
    private final long seconds;

    /**
     * Parts are not normalised: 90 minutes stays 90, and getSeconds still counts 5400.
     */
    private Duration(long hours, long minutes, long seconds) {
        this.hours = hours;
        this.minutes = minutes;
        this.seconds = seconds;
    }

    public static Duration ofHours(long hours) {
        return new Duration(hours, 0L, 0L);
    }

    public Duration withMinutes(long minutes) {
        return new Duration(hours, minutes, seconds);
    }

    /**
     * The parameter shadows the field, so the given seconds replace the old ones.
     */
    public Duration withSeconds(long seconds) {
        return new Duration(hours, minutes, seconds);
    }

    /**
     * Whole length in seconds, e.g. 01:02:03 gives 3723.
     */
    public long getSeconds() {
        return hours * 3600L + minutes * 60L + seconds;
    }

    public long toMillis() {
        return getSeconds() * 1000L;
    }

    @Override
    public String toString() {
        return getSeconds() + "s";
    }
}
