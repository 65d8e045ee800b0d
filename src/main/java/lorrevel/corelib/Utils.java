/*
 * Static helpers with no state. parseInt and parseLong(String) both go through parseLong(s, 0), so
 * the leading-digits rule lives in one place.
 */
package lorrevel.corelib;

import java.util.Locale;

/**
 * Text and number helpers. The number parsers never throw: server values may be empty or carry
 * text after the number, such as a release date "2021-05-12", which parseInt reads as 2021.
 */
public final class Utils {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * The leading integer of s, after spaces and an optional sign; 0 when there is none.
     */
    public static int parseInt(String s) {
        return (int) parseLong(s, 0);
    }

    public static long parseLong(String s) {
        return parseLong(s, 0);
    }

    /**
     * The leading integer of s, after spaces and an optional sign; defaultValue when there is none.
     */
    public static long parseLong(String s, long defaultValue) {
        if (s == null) return defaultValue;
        s = s.trim();
        // A leading sign is kept in the substring but skipped when counting digits: "-42abc" gives
        // i 1 and end 3, and "-42" is parsed.
        int i = (s.startsWith("-") || s.startsWith("+")) ? 1 : 0;
        int end = i;
        while (end < s.length() && Character.isDigit(s.charAt(end))) end++;
        // No digit after the optional sign, as with "", "+" or "abc", gives the default.
        if (end == i) return defaultValue;
        try {
            return Long.parseLong(s.substring(0, end));
        } catch (NumberFormatException e) {
            // Too many digits for a long, such as twenty nines, give the default.
            return defaultValue;
        }
    }

    /**
     * 0 when s is no number, e.g. an empty rating.
     */
    public static float parseFloat(String s) {
        try {
            // A null s fails in trim with a NullPointerException, and bad text fails with a
            // NumberFormatException; both give 0.
            return Float.parseFloat(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    public static int compare(long a, long b) {
        return Long.compare(a, b);
    }

    /**
     * Bytes in B, KB, MB or GB, e.g. 1536 gives "1.5 KB".
     */
    public static String formatSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        String[] units = {"KB", "MB", "GB"};
        double value = bytes / 1024.0;
        int unit = 0;
        // Division stops at GB: 1048576 gives "1.0 MB", and 2 TB stays "2048.0 GB".
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        // Locale.US keeps the decimal point a dot whatever the device language.
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }

    private Utils() {
    }
}
