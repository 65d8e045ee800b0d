/*
 * ImageLoader calls it on its loader threads, not the UI thread.
 */
package lorrevel.corelib;

import android.graphics.Bitmap;

/**
 * Applied to every image that ImageLoader loads, before it is cached and shown.
 */
public interface BitmapTransform {
    Bitmap transform(Bitmap input);
}
