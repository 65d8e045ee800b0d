/*
 * Applies one typeface cached by Fonts.load to a single TextView, or to every TextView found by
 * walking a view tree depth first.
 */
package lorrevel.corelib;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Sets asset fonts (see Fonts) on text views.
 */
public final class FontUtils {

    public static void setFont(TextView view, String assetPath) {
        view.setTypeface(Fonts.load(view.getContext(), assetPath));
    }

    /**
     * Sets the font on every TextView under root, root included.
     */
    public static void setFontRecursive(View root, String assetPath) {
        // The two checks are separate rather than if and else, so a view that is both a TextView
        // and a ViewGroup gets the font and also has its children walked.
        if (root instanceof TextView) setFont((TextView) root, assetPath);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++)
                setFontRecursive(group.getChildAt(i), assetPath);
        }
    }

    private FontUtils() {
    }
}
