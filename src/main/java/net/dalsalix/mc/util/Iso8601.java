package net.dalsalix.mc.util;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helper class to format and parse ISO8601 date strings.
 */
public final class Iso8601
{
    /**
     * Groups: 1 year (optional minus), 2 month, 3 day, 5 hour, 6 minute, 8 second, 10 fraction
     * digits, 11 zone ("Z" or signed hours with optional minutes). The '-' and ':' separators are
     * optional, so both "20240105T1030" and "2024-01-05T10:30" match.
     */
    private final static Pattern datePattern = Pattern.compile("^(-?\\d{4})-?(\\d{2})-?(\\d{2})(T(\\d{2}):?(\\d{2}):?((\\d{2})([.,](\\d+))?)?(Z|(([+-]\\d{2})(:?(\\d{2}))?))?)?$");

    /**
     * Parses an int in the given range. Returns defaultValue if str is null; throws if str is null and no default
     * is given, or if the value is malformed or out of range.
     */
    private static int parseBoundedInt(String str, int min, int max, Integer defaultValue)
    {
        if (str == null)
        {
            if (defaultValue == null)
                throw new NumberFormatException();
            else
                return defaultValue;
        }
        if (str.startsWith("+"))
            str = str.substring(1);
        int result = Integer.parseInt(str, 10);
        if (result < min || result > max)
            throw new NumberFormatException();
        return result;
    }

    /**
     * Formats a Date to a ISO8601 string.
     *
     * @param date The date.
     * @return A string representation of the date.
     */
    public static String formatDate(Date date)
    {
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime(date);
        return formatCalendar(cal);
    }

    /**
     * Formats a calendar to a ISO8601 string.
     *
     * @param calendar The calendar.
     * @return A string representation of the calendar.
     */
    public static String formatCalendar(GregorianCalendar calendar)
    {
        // Calendar months are zero-based, hence the +1.
        String result = String.format("%04d-%02d-%02dT%02d:%02d:%02d.%03d",
                calendar.get(GregorianCalendar.YEAR),
                calendar.get(GregorianCalendar.MONTH) + 1,
                calendar.get(GregorianCalendar.DAY_OF_MONTH),
                calendar.get(GregorianCalendar.HOUR_OF_DAY),
                calendar.get(GregorianCalendar.MINUTE),
                calendar.get(GregorianCalendar.SECOND),
                calendar.get(GregorianCalendar.MILLISECOND));

        if (calendar.getTimeZone() != null)
        {
            int offset = calendar.getTimeZone().getOffset(calendar.getTimeInMillis());
            // Integer division keeps the sign on the hours and the minutes come from the absolute
            // value. For example, -19800000 ms gives hours -5 and minutes 30, which formats as
            // "-05:30".
            int hours = (offset / 3600000);
            int minutes = (Math.abs(offset) / 60000) % 60;
            result += String.format("%+03d:%02d", hours, minutes);
        }

        return result;
    }

    /**
     * Parses a date, throwing "NumberFormatException" for malformed or wrong input.
     * Does not support years before 1.
     *
     * @param str The string.
     * @return The parsed date.
     */
    public static Date parseDate(String str)
    {
        GregorianCalendar calendar = parseCalendar(str);
        calendar.setLenient(false); // Non-lenient, so getTime() rejects invalid field values.
        try
        {
            return calendar.getTime();
        }
        catch (IllegalArgumentException e)
        {
            // A non-lenient calendar throws IllegalArgumentException for dates like February 30.
            // It is rethrown as NumberFormatException so callers catch a single type for all bad
            // input.
            throw new NumberFormatException();
        }
    }

    /**
     * Parses a date, throwing "NumberFormatException" for malformed or wrong input.
     * Does not support years before 1.
     *
     * @param str The string.
     * @return The parsed date.
     */
    public static GregorianCalendar parseCalendar(String str)
    {
        Matcher m = datePattern.matcher(str);
        if (m == null || !m.matches())
        {
            throw new NumberFormatException();
        }

        int year = parseBoundedInt(m.group(1), -9999, 9999, null);
        int month = parseBoundedInt(m.group(2), 1, 12, null);
        int day = parseBoundedInt(m.group(3), 1, 31, null);
        int hour = parseBoundedInt(m.group(5), 0, 23, 0);
        int minute = parseBoundedInt(m.group(6), 0, 59, 0);
        int second = parseBoundedInt(m.group(8), 0, 59, 0);

        String mSecString = m.group(10);
        // The fraction is padded or cut to three digits: "5" becomes 500 ms and "1234" becomes 123
        // ms.
        int millisecond = (mSecString == null) ? 0 : parseBoundedInt((mSecString + "000").substring(0, 3), 0, 999, 0);

        String zoneString = m.group(11);

        // The pattern and bounds let years down to -9999 through, so years below 1 are rejected
        // here.
        if (year < 1)
            throw new NumberFormatException("year not supported");

        GregorianCalendar cal = new GregorianCalendar();
        // Clearing first stops any field that is not set below from carrying the current time.
        cal.clear();
        if (zoneString != null)
        {
            // "Z" maps to GMT and "+02" or "+02:00" to "GMT+02" or "GMT+02:00". Without a zone the
            // calendar keeps the default time zone.
            cal.setTimeZone(TimeZone.getTimeZone("Z".equals(zoneString) ? "GMT" : ("GMT" + zoneString)));
            cal.set(GregorianCalendar.DST_OFFSET, 0); // Fixed offset, no DST.
        }
        cal.set(year, month - 1, day, hour, minute, second);
        cal.set(GregorianCalendar.MILLISECOND, millisecond);
        return cal;
    }
}
