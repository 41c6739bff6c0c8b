/*
 * Converts between Date and fixed-position ISO 8601 text. format always writes GMT with a trailing
 * Z. parse reads the date, the time or both, and takes the time zone from the suffix.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

// mode bit 1 selects the date part, bit 2 the time part
public final class IsoDate 
{

    /**
     * Expects 0 to 99. For example 7 gives "07".
     */
    private static void appendTwoDigits(StringBuffer s, int i) 
    {
        s.append((char) ('0' + i / 10));
        s.append((char) ('0' + i % 10));
    }

    public static String format(Date date, int mode) 
    {
        
        Calendar calendar;
        (calendar = Calendar.getInstance()).setTimeZone(TimeZone.getTimeZone("GMT"));
        calendar.setTime(date);
        StringBuffer s = new StringBuffer();
        if ((mode & 1) != 0) {
            int year;
            // The year is written as two two-digit halves: 2024 gives "20" then "24".
            appendTwoDigits(s, (year = calendar.get(Calendar.YEAR)) / 100);
            appendTwoDigits(s, year % 100);
            s.append('-');
            appendTwoDigits(s, calendar.get(Calendar.MONTH) + 1);
            s.append('-');
            appendTwoDigits(s, calendar.get(Calendar.DAY_OF_MONTH));
            // The T separator appears only when both parts are written. Mode 0 returns an empty
            // string.
            if (mode == 3) {
                s.append("T");
            }
        }

        if ((mode & 2) != 0) {
            appendTwoDigits(s, calendar.get(Calendar.HOUR_OF_DAY));
            s.append(':');
            appendTwoDigits(s, calendar.get(Calendar.MINUTE));
            s.append(':');
            appendTwoDigits(s, calendar.get(Calendar.SECOND));
            s.append('.');
            // The hundreds digit is written first, then the last two digits, so 45 ms becomes
            // "045".
            int millis = calendar.get(Calendar.MILLISECOND);
            s.append((char) ('0' + millis / 100));
            appendTwoDigits(s, millis % 100);
            s.append('Z');
        }

        return s.toString();
    }

    public static Date parse(String string, int mode) 
    {
        Calendar calendar = Calendar.getInstance();
        if ((mode & 1) != 0) {
            // Fixed offsets expect "yyyy-MM-dd"; the separators at 4 and 7 are not checked.
            calendar.set(Calendar.YEAR, Integer.parseInt(string.substring(0, 4)));
            calendar.set(Calendar.MONTH, Integer.parseInt(string.substring(5, 7)) - 1);
            calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(string.substring(8, 10)));
            // Date-only input, or mode 1, gives midnight in the calendar's default zone, with any
            // time text ignored.
            if (mode != 3 || string.length() < 11) 
            {
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                return calendar.getTime();
            }

            // Drops "yyyy-MM-ddT", so the time parsing below starts at index 0.
            string = string.substring(11);
        } else {
            // Time-only input is placed on the date of epoch 0.
            calendar.setTime(new Date(0L));
        }

        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(string.substring(0, 2)));
        calendar.set(Calendar.MINUTE, Integer.parseInt(string.substring(3, 5)));
        calendar.set(Calendar.SECOND, Integer.parseInt(string.substring(6, 8)));
        int i = 8;
        if (i < string.length() && string.charAt(8) == '.') {
            int value = 0;
            int multiplicator = 100;
            char c;

            // Weights 100, 10, 1 and then 0 keep only three fraction digits: ".5" gives 500 and
            // ".123456" gives 123. The loop stops at the first non-digit and leaves i there.
            while (++i < string.length() && (c = string.charAt(i)) >= '0' && c <= '9') {
                value += (c - '0') * multiplicator;
                multiplicator /= 10;
            }

            calendar.set(Calendar.MILLISECOND, value);
        } else {
            calendar.set(Calendar.MILLISECOND, 0);
        }

        // With no suffix the default zone stays. "Z" picks GMT, a sign passes the rest, such as
        // "+01:00", on as "GMT+01:00", and any other character throws.
        if (i < string.length()) {
            if (string.charAt(i) != '+' && string.charAt(i) != '-') {
                if (string.charAt(i) != 'Z') {
                    throw new RuntimeException("illegal time format!");
                }

                calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
            } else {
                calendar.setTimeZone(TimeZone.getTimeZone("GMT" + string.substring(i)));
            }
        }

        return calendar.getTime();
    }
}
