/*
 * A Handler bound to the main looper, so messages and runnables posted to it run on the UI thread,
 * whichever thread created it.
 */
package lorrevel.megaplay;

import android.os.Handler;
import android.os.Looper;

/**
 * Hands loaded images to their views on the main thread.
 */
public class ImageHandler extends Handler {
	public ImageHandler() {
		super(Looper.getMainLooper());
	}
}
