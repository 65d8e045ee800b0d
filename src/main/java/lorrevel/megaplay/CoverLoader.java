/*
 * Starts an asynchronous cover download into an ImageView, after cancelling any load already
 * pending on that view and clearing its bitmap. When the loader asks for a placeholder, the
 * provider paints the view's background with the not-found color and returns null, so no
 * placeholder bitmap is drawn. loadImage makes the same call with no callback.
 */
package lorrevel.megaplay;

import android.graphics.Bitmap;
import android.widget.ImageView;

import lorrevel.corelib.ImageLoader;
import lorrevel.megatv.R;

public class CoverLoader {

	public static void loadImageWithCallback(BrowseScreen host, ImageView target, final String url, int width, int height, ImageLoader.LoadCallback callback) {
		ImageLoader.cancelPending(target);
		target.setImageBitmap(null);
        ImageLoader.PlaceholderProvider placeholderProvider = new ImageLoader.PlaceholderProvider() {
			@Override
			public Bitmap getPlaceholder() {
				// post queues the background change on the view's message queue instead of
				// applying it inside getPlaceholder.
				target.post(new Runnable() {
					@Override
					public void run() {
						target.setBackgroundResource(R.color.vod_cover_not_found);
					}
				});
				return null;
			}
		};
		ImageDownloadTask task = new ImageDownloadTask(host, target, url, width, height, callback);
		task.setPlaceholderProvider(placeholderProvider);
		task.execute();
	}

	public static void loadImage(BrowseScreen host, ImageView target, String url, int width, int height) {
		loadImageWithCallback(host, target, url, width, height, null);
	}

}
