/*
 * Puts a TextView's plain text into an HTML template and shows the rendered result.
 */
package lorrevel.corelib;

import android.text.Html;
import android.text.TextUtils;
import android.widget.TextView;

public final class TextViewStyler {

    /**
     * The spec is HTML with {text} where the view's text goes, e.g. "<b>{text}</b>".
     */
    public static void apply(TextView view, String spec) {
        // The text is escaped first, so a "<" or "&" in it shows as written rather than being read
        // as markup.
        String text = TextUtils.htmlEncode(view.getText().toString());
        view.setText(Html.fromHtml(spec.replace("{text}", text)));
    }

    private TextViewStyler() {
    }
}
