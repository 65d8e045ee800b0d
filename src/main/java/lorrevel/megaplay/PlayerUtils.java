/*
 * Static helpers shared by the player screens: building the cover image and 4K badge views that
 * the list adapters place into each row, turning epoch-millisecond times and durations into short
 * display strings, folding accented vowels into plain lowercase letters, and filling or hiding
 * text views whose value is empty or the "N/A" placeholder. The class holds no mutable state. Date
 * formatters are created anew on each call, and the private constructor keeps the class from being
 * instantiated.
 */
package lorrevel.megaplay;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Locale;

import lorrevel.corelib.Utils;
import lorrevel.megaplay.content.EpgEntry;
import lorrevel.megatv.R;

public class PlayerUtils {

    // Adds the cover image and a hidden 4K badge row to the layout; returns both views
    public static View[] createCoverViews(ViewGroup layout) {
        // The cover image fills the whole frame and is added first, so the badge row added after
        // it draws on top of it.
        Context context = layout.getContext();
        ImageView imgCoverImage = new ImageView(context);
        imgCoverImage.setId(R.id.imgCoverImage);
        ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        imgCoverImage.setLayoutParams(params);
        imgCoverImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imgCoverImage.setCropToPadding(true);
        imgCoverImage.setMinimumHeight(0);
        layout.addView(imgCoverImage);

        LinearLayout imgCover4K = new LinearLayout(context);
        imgCover4K.setId(R.id.imgCover4K);
        layout.addView(imgCover4K);
        // The row starts invisible, and callers decide per item whether to show it.
        imgCover4K.setVisibility(View.INVISIBLE);
        imgCover4K.setOrientation(LinearLayout.HORIZONTAL);
        params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        imgCover4K.setLayoutParams(params);

        View spacer = new View(context);
        // The spacer has weight 3 and the badge has weight 1, and both have zero width, so the
        // badge fills the right quarter of the row: on a 300 px row that is 75 px.
        spacer.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 3));
        imgCover4K.addView(spacer);

        ImageView img4K = new ImageView(context);
        img4K.setScaleType(ImageView.ScaleType.FIT_START);
        img4K.setImageResource(R.drawable.logo_4k_black);
        ViewGroup.LayoutParams params4k = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        img4K.setLayoutParams(params4k);
        imgCover4K.addView(img4K);

        // Index 0 is the cover ImageView and index 1 is the badge row; the adapters cast and use
        // them by these positions.
        return new View[]{imgCoverImage, imgCover4K};
    }

    /**
     * The two strings are paired by index, so the character at position n of the accented list
     * maps to the character at n of the plain list. They must keep equal length and order.
     */
    private static final String ACCENTED_VOWELS = "áéíóúñäëïöü";
    private static final String PLAIN_VOWELS = "aeiounaeiou";
    public static final String NOT_AVAILABLE = "N/A";

    /**
     * Scans the 11 accented characters in turn. Any character not listed, including uppercase
     * accented letters, comes back unchanged.
     */
    private static char stripAccent(char c) {
        for (int n = 0; n < ACCENTED_VOWELS.length(); n++) {
            if (ACCENTED_VOWELS.charAt(n) == c) {
                return PLAIN_VOWELS.charAt(n);
            }
        }
        return c;
    }

    public static String capitalize(String text) {
        // Null and empty input are returned as they are. Only the first character is uppercased,
        // so "news" gives "News" and the rest of the text is left untouched.
        if (text == null || text.isEmpty()) return text;

        if (text.length() == 1) {
            return text.toUpperCase(Locale.US);
        } else {
            return text.substring(0, 1).toUpperCase(Locale.US) + text.substring(1);
        }
    }

    /**
     * Chooses between a compact "HH:mm - HH:mm" range and the localized time_period template,
     * whose {start} and {finish} placeholders are each filled by formatTimeLabel.
     */
    public static String formatTimePeriod(BrowseScreen browseActivity, EpgEntry epg) {
        Context context = browseActivity.getContext();
        if (browseActivity.useShortTimeFormat()) {
            return formatHourMinute(epg.getStartTime()) + " - " +
                    formatHourMinute(epg.getStopTime());
        } else {
            String format = context.getString(R.string.time_period);

            format = format.replace("{start}", formatTimeLabel(context, epg.getStartTime()));
            format = format.replace("{finish}", formatTimeLabel(context, epg.getStopTime()));

            return format;
        }
    }

    public static long currentTimeSeconds() {
        // Integer division truncates, so 1999 ms counts as 1 second.
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Fills the {time} placeholder of the time_hours string with the HH:mm form of the given
     * instant.
     */
    public static String formatTimeLabel(Context context, long timeMillis) {
        String result = context.getString(R.string.time_hours);
        result = result.replace("{time}", formatHourMinute(timeMillis));
        return result;
    }

    public static String formatHourMinute(long timeMillis) {
        // A new formatter is made on each call. HH gives hours 00-23 in the device's default time
        // zone, so an instant at 21:05 local time yields "21:05".
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", Locale.US);
        return formatter.format(timeMillis);
    }

    public static String formatDateTime(long timeMillis) {
        SimpleDateFormat formatter = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss", Locale.US);
        return formatter.format(timeMillis);
    }

    public static String formatDuration(long millis) {
        // After dividing by 1000, ms holds whole seconds. For 3725000 ms it is 3725, which gives 1
        // hour, (3725 % 3600) / 60 = 2 minutes and 3725 % 60 = 5 seconds, so the result is "1h 2m
        // 5s".
        long ms = millis / 1000;
        return formatDurationFull(ms / 3600, (ms % 3600) / 60, (ms % 60));
    }

    /**
     * Empty input gives "". Input that does not split into exactly three colon-separated parts is
     * returned unchanged. "01:30:00" parses to 1, 30 and 0 and gives "1h 30m".
     */
    public static String formatDurationText(String duration) {
        if (Utils.isEmpty(duration)) return "";

        String[] sarray = duration.split(":");
        if (sarray.length != 3) return duration;
        long hour = Utils.parseLong(sarray[0]);
        long min = Utils.parseLong(sarray[1]);
        long sec = Utils.parseLong(sarray[2]);
        return formatHoursMinutes(hour, min, sec);

    }

    /**
     * Leading zero units are dropped but inner zeros are kept: (0,0,9) gives "9s", (0,4,0) gives
     * "4m 0s" and (2,0,5) gives "2h 0m 5s".
     */
    private static String formatDurationFull(long hour, long min, long secs) {
        if (hour == 0)
            if (min == 0)
                return secs + "s";
            else
                return min + "m " + secs + "s";

        return hour + "h " + min + "m " + secs + "s";
    }

    /**
     * Seconds are dropped once minutes or hours are present: (0,0,9) gives "9s", (0,4,30) gives
     * "4m" and (1,30,0) gives "1h 30m".
     */
    private static String formatHoursMinutes(long hour, long min, long secs) {
        if (hour == 0)
            if (min == 0)
                return secs + "s";
            else
                return min + "m";

        return hour + "h " + min + "m";
    }

    /**
     * An interruption is caught and only its stack trace is printed. The call can then return
     * before the timeout, and the thread's interrupt flag stays cleared.
     */
    public static void sleep(long timeout) {
        try {
            Thread.sleep(timeout);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private PlayerUtils() {
    }

    /**
     * Lowercases with US rules first, so uppercase accented letters also fold: "Ñandú" becomes
     * "nandu". The text must not be null.
     */
    public static String removeAccents(String text) {
        text = text.toLowerCase(Locale.US);
        StringBuffer sb = new StringBuffer();
        for (int n = 0; n < text.length(); n++)
            sb.append(stripAccent(text.charAt(n)));

        return sb.toString();
    }

    /**
     * Shorthand for setTextOrHide with a pass-through "%s" format.
     */
    public static void setText(TextView txtView, String value) {
        setTextOrHide(txtView, "%s", value);
    }

    /**
     * Every occurrence of "N/A" is removed before the check, so a value that is only the
     * placeholder hides the view as GONE, taking no layout space. Otherwise the value goes into
     * the format, so "Year: %s" with "1999" shows "Year: 1999". The value must not be null.
     */
    public static void setTextOrHide(TextView txtView, String format, String value) {

        value = value.replace(NOT_AVAILABLE, "");

        if (Utils.isEmpty(value)) {
            txtView.setText("");
            txtView.setVisibility(View.GONE);
        } else {
            txtView.setText(String.format(format, value));
            txtView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Scales the left compound drawable to the vod_front_menu_icon height and keeps the
     * width-to-height ratio of its current bounds. Bounds of 200x100 with a 48 px dimension give a
     * 96x48 icon. The final call passes null for the top, right and bottom drawables.
     */
    public static void resizeCompoundIcon(Button btn) {

        Resources r = btn.getResources();
        int parentSize = r.getDimensionPixelSize(R.dimen.vod_front_menu_icon);

        Drawable[] drawables = btn.getCompoundDrawables();
        Drawable drawable = drawables[0];

        // A button without a left drawable is left untouched.
        if (drawable == null) return;

        Rect bounds = drawable.getBounds();
        float ratio = ((float) bounds.right) / ((float) bounds.bottom);
        int size = (int) (parentSize * ratio);
        drawable.setBounds(0, 0, size, parentSize);
        btn.setCompoundDrawables(drawable, null, null, null);
    }

    /**
     * The match against "N/A" ignores case, so "n/a" also becomes "". Null is returned as null,
     * and any other value is returned unchanged.
     */
    public static String emptyIfNotAvailable(String value) {
        if (value == null) return null;
        return value.toUpperCase(Locale.US).equals(NOT_AVAILABLE) ? "" : value;
    }
}
