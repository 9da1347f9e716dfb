/*
 * Turns a span in milliseconds into localized text naming two units, such as days and hours, using
 * plural string resources, and formats a Date in RFC 3339 form using android.text.format.Time.
 */
package net.dalsalix.mc.util;

import android.content.res.Resources;
import android.text.format.Time;

import java.util.Date;

import net.dalsalix.mc.common.R;

public class TimeFormatter {
    public static String formatTimespan(Resources res, long timespanMillis) {
        // Dividing by -1000 for a negative span makes the seconds count positive, so the sign is
        // dropped; a span under one second in either direction gives the no-timespan string.
        long timespanSeconds = timespanMillis / (timespanMillis < 0 ? -1000 : 1000);
        if (timespanSeconds == 0) {
            return res.getString(R.Strings.tk_timespan_no);
        }

        // Each unit keeps only its remainder within the next larger unit. Example: 90061000 ms is
        // 90061 s, which gives 1 day, 1 hour, 1 minute and 1 second.
        long seconds = timespanSeconds;
        if (seconds >= 60) {
            seconds = seconds % 60;
        }

        long minutes = timespanSeconds / 60;
        if (minutes >= 60) {
            minutes = minutes % 60;
        }

        long hours = timespanSeconds / 3600;
        if (hours >= 24) {
            hours = hours % 24;
        }

        int days = (int)(timespanSeconds / (3600 * 24));

        // The largest nonzero unit chooses the pair, and the smaller unit is shown even when it is
        // zero; exactly 2 hours gives the hours string for 2 and the minutes string for 0.
        if (days != 0) {
            return res.getQuantityString(R.TimespanStrings.tk_timespan_days, days, days) +
                    ", " + res.getQuantityString(R.TimespanStrings.tk_timespan_hours, (int) hours, (int) hours);
        }

        if (hours != 0) {
            return res.getQuantityString(R.TimespanStrings.tk_timespan_hours, (int) hours, (int) hours) +
                    ", " + res.getQuantityString(R.TimespanStrings.tk_timespan_minutes, (int) minutes, (int) minutes);
        }

        if (minutes != 0) {
            return res.getQuantityString(R.TimespanStrings.tk_timespan_minutes, (int) minutes, (int) minutes) +
                    ", " + res.getQuantityString(R.TimespanStrings.tk_timespan_seconds, (int) seconds, (int) seconds);
        }

        return res.getQuantityString(R.TimespanStrings.tk_timespan_seconds, (int) seconds, (int) seconds);
    }

    public static String formatRfc3339(Date date) {
        Time t = new Time();

        t.set(date.getTime());

        // Passing true to format3339 asks for the all-day form, which prints the date without a
        // time.
        return t.format3339(true);
    }
}
