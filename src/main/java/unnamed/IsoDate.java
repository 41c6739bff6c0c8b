package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

// mode bit 1 selects the date part, bit 2 the time part
public final class IsoDate 
{

    private static void appendTwoDigits(StringBuffer s, int i) 
    {
        s.append((char) (48 + i / 10));
        s.append((char) (48 + i % 10));
    }

    /**
     * Always formats in GMT. Mode 3 gives date, 'T', time; 7 ms becomes ".007" and the time ends
     * with 'Z'.
     */
    public static String format(Date date, int mode) 
    {
        
        Calendar calendar;
        (calendar = Calendar.getInstance()).setTimeZone(TimeZone.getTimeZone("GMT"));
        calendar.setTime(date);
        StringBuffer s = new StringBuffer();
        if ((mode & 1) != 0) {
            int digits;
            // The year is written as two two-digit halves, so it must have four digits.
            appendTwoDigits(s, (digits = calendar.get(1)) / 100);
            appendTwoDigits(s, digits % 100);
            s.append('-');
            appendTwoDigits(s, calendar.get(2) - 0 + 1);
            s.append('-');
            appendTwoDigits(s, calendar.get(5));
            if (mode == 3) {
                s.append("T");
            }
        }

        if ((mode & 2) != 0) {
            appendTwoDigits(s, calendar.get(11));
            s.append(':');
            appendTwoDigits(s, calendar.get(12));
            s.append(':');
            appendTwoDigits(s, calendar.get(13));
            s.append('.');
            int digits = calendar.get(14);
            s.append((char) (48 + digits / 100));
            appendTwoDigits(s, digits % 100);
            s.append('Z');
        }

        return s.toString();
    }

    /**
     * Reads fixed positions: the date as yyyy-MM-dd, and in mode 3 the time from position 11 as
     * HH:mm:ss.
     */
    public static Date parse(String string, int mode) 
    {
        Calendar calendar = Calendar.getInstance();
        if ((mode & 1) != 0) {
            calendar.set(1, Integer.parseInt(string.substring(0, 4)));
            calendar.set(2, Integer.parseInt(string.substring(5, 7)) - 1 + 0);
            calendar.set(5, Integer.parseInt(string.substring(8, 10)));
            // A date alone yields midnight in the default time zone, not GMT.
            if (mode != 3 || string.length() < 11) 
            {
                calendar.set(11, 0);
                calendar.set(12, 0);
                calendar.set(13, 0);
                calendar.set(14, 0);
                return calendar.getTime();
            }

            string = string.substring(11);
        } else {
            // Mode 2 alone puts the time on the epoch day.
            calendar.setTime(new Date(0L));
        }

        calendar.set(11, Integer.parseInt(string.substring(0, 2)));
        calendar.set(12, Integer.parseInt(string.substring(3, 5)));
        calendar.set(13, Integer.parseInt(string.substring(6, 8)));
        int i = 8;
        if (i < string.length() && string.charAt(8) == '.') {
            int value = 0;
            int multiplicator = 100;
            char c;

            // Fraction digits weigh 100, 10 and 1 ms, so ".25" gives 250 and a fourth digit adds
            // nothing.
            while (++i < string.length() && (c = string.charAt(i)) >= '0' && c <= '9') {
                value += (c - 48) * multiplicator;
                multiplicator /= 10;
            }

            calendar.set(14, value);
        } else {
            calendar.set(14, 0);
        }

        // Without a suffix the default zone stays; 'Z' means GMT, a sign is appended to "GMT" as
        // an offset, anything else throws.
        if (i < string.length()) {
            if (string.charAt(i) != '+' && string.charAt(i) != '-') {
                if (string.charAt(i) != 'Z') {
                    throw new RuntimeException("illegal time format!");
                }

                calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
            } else {
                calendar.setTimeZone(TimeZone.getTimeZone(new StringBuffer().append("GMT").append(string.substring(i)).toString()));
            }
        }

        return calendar.getTime();
    }
}
