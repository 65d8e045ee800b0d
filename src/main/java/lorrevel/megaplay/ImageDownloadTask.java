/*
 * Prepares an image load for an ImageView. In the background it finds the local cache file for the
 * URL and sets up an ImageLoader with a transform, cache tag, callback, placeholder provider and
 * compression format. On completion it loads from the cached file if one exists, and from the URL
 * otherwise. The setters only take effect if they are called before execute, because
 * runInBackground reads the strategy, placeholder provider and compression format when it runs.
 */
package lorrevel.megaplay;

import android.graphics.Bitmap;
import android.widget.ImageView;

import java.io.File;

import lorrevel.corelib.BackgroundTask;
import lorrevel.corelib.BitmapTransform;
import lorrevel.corelib.ImageLoader;

public class ImageDownloadTask extends BackgroundTask {

	private static final String TAG = ImageDownloadTask.class.getSimpleName();
	private final BrowseScreen host;
	private final ImageView view;
	private final String url;
	private final int width;
	private final int height;
	private final ImageLoader.LoadCallback callback;
	
	/**
	 * Stays null when the host has no cache file for the URL, and onComplete then loads nothing.
	 */
	String resultPath = null;
	ImageLoader imageCache = null;
	BitmapTransform strategy = null;
	private ImageLoader.PlaceholderProvider placeholderProvider;
	private Bitmap.CompressFormat compressFormat = null;

	public ImageDownloadTask(BrowseScreen host, ImageView view, String url, int width, int height) {
		this(host, view, url, width, height, null);
	}

	/**
	 * When the caller has set no provider, the host's default bitmap is used as the placeholder.
	 */
	private ImageLoader.PlaceholderProvider getPlaceholderProvider() {
		if (placeholderProvider!=null) 
			return placeholderProvider;
		return new ImageLoader.PlaceholderProvider() {
			@Override
			public Bitmap getPlaceholder() {
				return host.getDefaultBitmap();
			}
		};
	}

	public ImageDownloadTask(BrowseScreen host, ImageView view, String url, int width, int height, ImageLoader.LoadCallback callback) {
		this.host = host;
		this.view = view;
		this.url = url;
		this.width = width;
		this.height = height;
		this.callback = callback;
	}

	@Override
	public void runInBackground() throws Exception {
        BitmapTransform transform = strategy;
        // Without a strategy, images are scaled to the requested width and height.
        if (transform == null) 
        	transform = new ImageScaler(host.getContext(), width, height);

        File file = host.getCacheFile(url);
        if (file==null) return;
		
		// The tag includes the target size, so loading the same file at 120x120 and at another
		// size gives two different tags.
		String path = "ic25." + width + "x"+ height;
		imageCache = new ImageLoader(file, view, transform);
		imageCache.setImageHandler(new ImageHandler());
		imageCache.setCacheTag(path);
		imageCache.setCallback(callback);
		imageCache.setPlaceholderProvider(getPlaceholderProvider());
		imageCache.setCompressFormat(compressFormat);
		
		if (file.exists()) {
			// The "cached:" prefix tells the loader this is a local path and not a remote URL.
			resultPath = "cached:" + file.getAbsolutePath();
		} else {
			resultPath = url;
		}
	}
	
	@Override
	public void onComplete() {
		if (resultPath!=null) {
			// imageCache is set in runInBackground whenever resultPath is, so it is never null
			// here.
			imageCache.load(resultPath);
		}
	}
	
	public void setCompressFormat(Bitmap.CompressFormat compressFormat) {
		this.compressFormat = compressFormat;
	}
	

	public void setPlaceholderProvider(ImageLoader.PlaceholderProvider placeholderProvider) {
		this.placeholderProvider = placeholderProvider;
	}
	
	public void setStrategy(BitmapTransform strategy) {
		this.strategy = strategy;
	}
	
}
