/*
 * Names video resolutions, maps a pixel height to one of them, and gives each a height, a long and
 * a short display label, and the list of formats a user can choose for it. UNKNOWN and AUTO sit
 * outside the height mapping: fromHeight never returns them, getHeight gives 0 for them, and their
 * short label is empty.
 */
package lorrevel.megaplay;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import lorrevel.megatv.R;

public enum VideoFormat {

    SD,
    HD,
    FULLHD,
    UHD4K,
    UNKNOWN,
    AUTO;

    /**
     * The thresholds sit above the nominal heights: 1088 is still FULLHD and 1089 is UHD4K, 721 is
     * FULLHD, 481 is HD, and anything up to 480, including zero or negative values, is SD.
     */
    public static VideoFormat fromHeight(int height) {
        if (height > 1088) return UHD4K;
        if (height > 720) return FULLHD;
        if (height > 480) return HD;
        return SD;
    }

    /**
     * The list always runs from highest to lowest. FULLHD gives [FULLHD, HD], HD gives [HD], and
     * UHD4K, UNKNOWN or AUTO give all three.
     */
    public List<VideoFormat> getSelectableFormats() {
        List<VideoFormat> list = new ArrayList<>();
        list.add(UHD4K);
        list.add(FULLHD);
        list.add(HD);

        // only formats up to this one can be selected
        boolean allFormats = (this == UNKNOWN || this == AUTO || this == UHD4K );
        if (!allFormats) {
            list.remove(UHD4K);
            boolean keepFullHD = (this == FULLHD);
            if (!keepFullHD) {
                list.remove(FULLHD);
            }
        }
        return list;
    }

    public String getLabel(Context ctx) {
        switch (this) {
            case UHD4K:
                return ctx.getString(R.string.format_4k);
            case FULLHD:
                return ctx.getString(R.string.format_1080p);
            case HD:
                return ctx.getString(R.string.format_720p);
            case SD:
                return ctx.getString(R.string.format_480p);
            case UNKNOWN:
                return ctx.getString(R.string.format_unknown);
            // AUTO is the only constant that reaches this branch.
            default:
                return ctx.getString(R.string.format_auto);
        }
    }

    public String getShortLabel(Context ctx) {
        switch (this) {
            case UHD4K:
                return ctx.getString(R.string.format_4k_n);
            case FULLHD:
                return ctx.getString(R.string.format_1080p_n);
            case HD:
                return ctx.getString(R.string.format_720p_n);
            case SD:
                return ctx.getString(R.string.format_480p_n);
            default:
                return "";
        }
    }

    public int getHeight() {
        switch (this) {
            case UHD4K:
                return 2160;
            case FULLHD:
                return 1080;
            case HD:
                return 720;
            case SD:
                return 480;
            // UNKNOWN and AUTO have no fixed height.
            default:
                return 0;
        }
    }

}
