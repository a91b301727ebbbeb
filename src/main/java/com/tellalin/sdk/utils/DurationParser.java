/*
 * Converts a clock-style duration string into a total number of seconds.
 */
package com.tellalin.sdk.utils;

import com.tellalin.sdk.debugging.Logger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DurationParser {
    public static long parseDuration(String duration) {
        SimpleDateFormat formatter;
        long durationInSeconds = 0;
        try {
            // Null or invalid input skips parsing and returns 0; a string that fails to parse is
            // logged and also yields 0.
            if (StringUtils.isValidString(duration)) {
                // "HH" is the 24-hour field: "01:02:03" gives 3723.
                formatter = new SimpleDateFormat("HH:mm:ss", Locale.US);
                Date date = formatter.parse(duration);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                int hr = calendar.get(Calendar.HOUR_OF_DAY);
                int min = calendar.get(Calendar.MINUTE);
                int seconds = calendar.get(Calendar.SECOND);
                // The fields are read back from a Calendar in the same default time zone the
                // formatter used, so no zone offset enters the sum.
                durationInSeconds = (hr * 60 * 60) + (min * 60) + seconds;
            }
        } catch (Exception e) {
            Logger.printStackTrace("Could not format duration", e);
        }
        return durationInSeconds;
    }
}
