/*
 * Formats and parses dates through Iso8601; formatDate maps null to null, and parseDate passes its
 * input straight through.
 */
package net.dalsalix.mc.util;

import java.util.Date;

public class DateConverter {
    public static String formatDate(Date date) {
        if (date == null) {
            return null;
        }

        return Iso8601.formatDate(date);
    }

    public static Date parseDate(String date) {
        return Iso8601.parseDate(date);
    }
}
