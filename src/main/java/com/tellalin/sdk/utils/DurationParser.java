package com.tellalin.sdk.utils;

import com.tellalin.sdk.debugging.Logger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DurationParser {
    /**
     * Returns whole seconds, or 0 for an invalid or unparsable input.
     */
    public static long parseDuration(String duration) {
        SimpleDateFormat formatter;
        long durationInSeconds = 0;
        try {
            if (StringUtils.isValidString(duration)) {
                // The "hh" pattern is a 12-hour clock: "01:02:03" gives 3723.
                formatter = new SimpleDateFormat("hh:mm:ss", Locale.US);
                Date date = formatter.parse(duration);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                // HOUR is 12-hour, so a 12-hour part reads as 0: "12:00:05" gives 5, not 43205.
                int hr = calendar.get(Calendar.HOUR);
                int min = calendar.get(Calendar.MINUTE);
                int seconds = calendar.get(Calendar.SECOND);
                durationInSeconds = (hr * 60 * 60) + (min * 60) + seconds;
            }
        } catch (Exception e) {
            Logger.printStackTrace("Could not format duration", e);
        }
        return durationInSeconds;
    }
}
