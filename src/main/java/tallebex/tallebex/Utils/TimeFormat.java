/*
 * Formats millisecond durations as clock strings, byte counts with 1024-based unit letters, and
 * timestamps as dates in the device's default time zone.
 */
package tallebex.tallebex.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public final class TimeFormat {

    /**
     * Takes milliseconds as text; null gives an empty string and non-numeric text throws
     * NumberFormatException. Example: "3725000" is 3725 s, then 62 min 5 s, then 1 h 2 min, so
     * "01:02:05"; "45000" gives "00:45". Fractions of a second are dropped.
     */
    public static String formatDuration(String duration) {
        if (duration == null) {
            return "";
        }

        long milli = Long.parseLong(duration.trim());
        long second;
        long minute;

        second = milli / 1000;

        if (second <= 59) {
            return "00:" + pad((int) second);
        }

        minute = second / 60;
        second = second % 60;

        if (minute <= 59) {
            return pad((int) minute) + ":" + pad((int) second);
        }

        long hour = minute / 60;
        minute = minute % 60;

        return pad((int) hour) + ":" + pad((int) minute) + ":" + pad((int) second);
    }

    private static String pad(int value) {
        if (value < 10) {
            return "0" + value;
        } else {
            return String.valueOf(value);
        }
    }

    /**
     * exp is the whole power of 1024 not above size and picks the unit letter. Example: 1536 gives
     * exp 1, 'K', and "1.5 KB"; anything under 1024 prints as plain bytes.
     */
    public static String formatSize(long size) {
        if (size < 1024) {
            return size + " B";
        }
        int exp = (int) (Math.log(size) / Math.log(1024));
        String unit = "" + "KMGTPE".charAt(exp - 1);
        return String.format(Locale.US, "%.1f %sB", size / Math.pow(1024, exp), unit);
    }

    public static String formatDate(long timestamp) {
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyy HH:mm:ss", Locale.US);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        return formatter.format(calendar.getTime());
    }
}
