/*
 * Starts a thumbnail download into an ImageView, with the compression format set to PNG. When the
 * loader asks for a placeholder, it paints the view's background with the not-found color instead
 * of drawing a bitmap.
 */
package lorrevel.megaplay;

import android.graphics.Bitmap;
import android.widget.ImageView;

import lorrevel.corelib.ImageLoader;
import lorrevel.megatv.R;

public class ThumbnailLoader {

	public static void loadThumbnail(BrowseScreen host, ImageView target, final String url, int width, int height) {
		target.setImageBitmap(null);
        ImageLoader.PlaceholderProvider placeholderProvider = new ImageLoader.PlaceholderProvider() {
			@Override
			public Bitmap getPlaceholder() {
				target.post(new Runnable() {
					@Override
					public void run() {
						target.setBackgroundResource(R.color.vod_cover_not_found);
					}
				});
				// Null means no placeholder bitmap is drawn; the background color posted above is
				// what shows.
				return null;
			}
		};
		ImageDownloadTask task = new ImageDownloadTask(host, target, url, width, height);
		task.setPlaceholderProvider(placeholderProvider);
		task.setCompressFormat(Bitmap.CompressFormat.PNG);
		task.execute();
	}
}
