/*
 * Shows a short toast; call it from a thread with a Looper, such as the UI thread.
 */
package lorrevel.corelib;

import android.content.Context;
import android.widget.Toast;

public final class Toasts {

    public static void show(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    private Toasts() {
    }
}
