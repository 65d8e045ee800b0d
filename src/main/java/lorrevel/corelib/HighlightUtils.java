/*
 * Replaces a TextView's text with a SpannableString that has a yellow bold span over each
 * case-insensitive match; any spans the text had are lost, because only its plain string is
 * copied.
 */
package lorrevel.corelib;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.widget.TextView;

import java.util.Locale;

public final class HighlightUtils {

    /**
     * Marks every match of query in the view's text, ignoring case, in bold yellow.
     */
    public static void highlight(TextView view, String query) {
        String text = view.getText().toString();
        String lower = text.toLowerCase(Locale.US);
        String q = query.toLowerCase(Locale.US);
        // With an empty query, indexOf would return the same index forever, so the method returns
        // and leaves the text untouched.
        if (q.length() == 0) return;
        SpannableString spannable = new SpannableString(text);
        // The search resumes after each match's end, so matches never overlap: "aaaa" with "aa"
        // marks 0 to 2 and 2 to 4.
        for (int i = lower.indexOf(q); i >= 0; i = lower.indexOf(q, i + q.length())) {
            spannable.setSpan(new ForegroundColorSpan(Color.YELLOW), i, i + q.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new StyleSpan(Typeface.BOLD), i, i + q.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        view.setText(spannable);
    }

    private HighlightUtils() {
    }
}
