/*
 * Lists the audio and subtitle languages the app knows, plus NONE and UNKNOWN. fromCode maps the
 * two-letter codes ES, EN and PT onto SPA, ENG and POR, then resolves any other code by constant
 * name, falling back to UNKNOWN. getIsoCode gives the lower-case constant name, or "und" for NONE
 * and UNKNOWN. getLabel reads a string resource from a table indexed by ordinal.
 */
package lorrevel.megaplay.content;

import android.content.Context;
import android.util.Log;

import java.util.Locale;

import lorrevel.megatv.R;

public enum  Language {

    SPA, ENG, POR, FRE, LAT,
    ZHO, JPN, DEU, KOR, RUS,
    POL, ITA, DAN, GER, FIN,
    DUT, NOR, SWE, CHI, HIN,
    NONE, UNKNOWN;

    private static final String TAG = Language.class.getSimpleName();

    /**
     * Entries must stay in the same order as the constants, 22 each. A new constant without an
     * entry at the same position would get another constant's label, or an out-of-bounds index if
     * added last.
     */
    int[] labelResIds = {
            R.string.lang_spa, R.string.lang_eng, R.string.lang_por, R.string.lang_fre, R.string.lang_lat,
            R.string.lang_zho, R.string.lang_jpn, R.string.lang_deu, R.string.lang_kor, R.string.lang_rus,
            R.string.lang_pol, R.string.lang_ita, R.string.lang_dan, R.string.lang_ger, R.string.lang_fin,
            R.string.lang_dut, R.string.lang_nor, R.string.lang_swe, R.string.lang_chi, R.string.lang_hin,
            R.string.lang_none, R.string.lang_unknown
    };

    public static Language fromCode(String lang) {
        // Only upper-case two-letter codes are remapped. "es" falls through, becomes "ES" and
        // fails valueOf, which returns UNKNOWN.
        if ("ES".equals(lang)) {
            lang = Language.SPA.name();
        }
        if ("EN".equals(lang)) {
            lang = Language.ENG.name();
        }
        if ("PT".equals(lang)) {
            lang = Language.POR.name();
        }
        // Upper-casing makes "fre" resolve to FRE. A null code throws inside the try, and the
        // catch turns it into UNKNOWN.
        try {
            return Language.valueOf(lang.toUpperCase(Locale.US));
        } catch (Exception e) {
            Log.d(TAG, "Unknown lang code " + lang);
            return Language.UNKNOWN;
        }
    }

    public String getIsoCode() {
        if (this == Language.UNKNOWN || this==NONE) {
            return "und";
        }

        // For example, GER gives "ger" and SPA gives "spa".
        return this.name().toLowerCase(Locale.US);
    }

    public String getLabel(Context context) {
        return context.getString(labelResIds[ordinal()]);
    }
}
