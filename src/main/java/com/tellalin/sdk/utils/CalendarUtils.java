package com.tellalin.sdk.utils;

import android.content.Context;
import android.content.Intent;
import android.provider.CalendarContract;

import com.tellalin.sdk.TellalinAdActivity;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.models.CalendarData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Opens the calendar app's insert screen filled with an event, so the user confirms it there. Like
 * the other launches, it goes through startActivityForResult with request code 100 on the ad
 * activity, and otherwise starts a new task.
 */
public class CalendarUtils {

    /**
     * Times that do not parse, and empty values, are left out of the intent. Launch failures
     * (no calendar app) are thrown to the caller.
     */
    public static void addEvent(Context context, CalendarData calendarData) {
        // Every extra below is optional for the calendar app. Title and description are passed as
        // given, even when null.
        Intent intent = new Intent(Intent.ACTION_INSERT).setType("vnd.android.cursor.item/event");
        intent.putExtra(CalendarContract.Events.TITLE, calendarData.getTitle());
        intent.putExtra(CalendarContract.Events.DESCRIPTION, calendarData.getDescription());
        if (StringUtils.isValidString(calendarData.getLocation()))
            intent.putExtra(CalendarContract.Events.EVENT_LOCATION, calendarData.getLocation());

        // The zone is used both for the event's own zone and for reading the start and end text,
        // so the two always agree.
        TimeZone timeZone = calendarData.getTimeZone() != null ? calendarData.getTimeZone() : TimeZone.getDefault();
        intent.putExtra(CalendarContract.Events.EVENT_TIMEZONE, timeZone.getID());
        // Zero marks a missing time. A time at or before the epoch is also left out.
        long begin = parseTime(calendarData.getStartTime(), timeZone);
        if (begin > 0)
            intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, begin);
        long end = parseTime(calendarData.getEndTime(), timeZone);
        if (end > 0)
            intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end);

        // e.g. frequency "weekly" with count "4" gives FREQ=WEEKLY;COUNT=4
        if (StringUtils.isValidString(calendarData.getFrequency())) {
            // Locale.ENGLISH keeps upper-casing independent of the device locale; under a Turkish
            // locale, "daily" would get a dotted capital I.
            String rule = "FREQ=" + calendarData.getFrequency().trim().toUpperCase(Locale.ENGLISH);
            if (StringUtils.isValidString(calendarData.getFrequencyCount()))
                rule += ";COUNT=" + calendarData.getFrequencyCount().trim();
            intent.putExtra(CalendarContract.Events.RRULE, rule);
        }
        // Attendees go in as one string, not as an array.
        if (StringUtils.isValidString(calendarData.getAttendees()))
            intent.putExtra(Intent.EXTRA_EMAIL, calendarData.getAttendees());
        if (StringUtils.isValidString(calendarData.getOrganizer()))
            intent.putExtra(CalendarContract.Events.ORGANIZER, calendarData.getOrganizer());

        // Request code 100 is shared with the SDK's other launches, so the ad activity's result
        // handling cannot tell them apart.
        if (context instanceof TellalinAdActivity) {
            ((TellalinAdActivity) context).startActivityForResult(intent, 100);
        } else {
            // A context that is not an activity needs a new task to start an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * "yyyy-MM-dd HH:mm" (seconds may follow) in the given zone, as epoch ms; 0 when absent or
     * unparseable.
     */
    private static long parseTime(String time, TimeZone timeZone) {
        if (!StringUtils.isValidString(time))
            return 0;
        // A new format on each call, because SimpleDateFormat is not thread-safe and the zone
        // differs per call.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
        format.setTimeZone(timeZone);
        try {
            // parse(String) reads only a prefix, so seconds after the minutes are ignored:
            // "10:30:45" is read as 10:30:00. The format is lenient, so out-of-range fields roll
            // over instead of failing.
            return format.parse(time.trim()).getTime();
        } catch (ParseException e) {
            Logger.printStackTrace("Could not parse calendar time " + time, e);
            return 0;
        }
    }
}
