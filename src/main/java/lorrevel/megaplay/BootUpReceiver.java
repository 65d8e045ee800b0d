/*
 * Broadcast receiver that opens MainActivity in a new task, but only when the private "boot"
 * preferences hold start_on_boot as true. The flag defaults to false, so nothing starts until some
 * code writes it.
 */
package lorrevel.megaplay;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class BootUpReceiver extends BroadcastReceiver {

    public static final String PREFS_NAME = "boot";
    public static final String KEY_START_ON_BOOT = "start_on_boot";

    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        boolean startOnBoot = prefs.getBoolean(KEY_START_ON_BOOT, false);
        if (!startOnBoot)
            return;

        Intent startIntent = new Intent(context, MainActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a receiver's
        // context rather than from an activity.
        startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(startIntent);
    }
}
