/*
 * Each instance binds one cache file, view and transform. load queues a job on a shared pool,
 * which reads the static memory cache by cache tag and file path; on a miss it decodes the cache
 * file, or downloads, transforms and saves the image. The result is posted to the image handler,
 * where the pending map decides whether this loader is still the newest one for its view. The
 * setters take effect only if called before load, and setImageHandler is required, since show
 * posts to the handler without a null check.
 */
package lorrevel.corelib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads one image into an ImageView, through a disk cache file and a memory cache. load takes
 * "cached:" + the cache file's path, or a URL: the image is downloaded with HttpUtils, passed
 * through the transform, written to the cache file in the compress format (JPEG unless set) and
 * shown. Decoding and downloading run on a background thread and the view is set through the
 * image handler. When the load fails, the placeholder provider's bitmap is shown instead.
 * A newer load into the same view, or cancelPending, makes an older load show nothing.
 */
public class ImageLoader {
    private static final String TAG = "ImageLoader";
    private static final String CACHED = "cached:";
    /**
     * The pool is shared by all loaders, so at most three loads run at once and the others wait in
     * its queue.
     */
    private static final ExecutorService loader = Executors.newFixedThreadPool(3);
    /** Shown bitmaps by cache tag and file, a sixteenth of the heap at most. */
    private static final LruCache<String, Bitmap> memory = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 16)) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            // Sizes are counted in bytes, so the limit is in bytes too: with a 256 MB heap, the
            // cache holds at most 16 MB of bitmaps.
            return bitmap.getByteCount();
        }
    };
    /** The latest load for each view. */
    private static final Map<ImageView, ImageLoader> pending = new WeakHashMap<ImageView, ImageLoader>();

    public interface LoadCallback {
        /** On the loader's thread, once the bitmap is decoded. */
        void onBitmapLoaded(Bitmap bitmap);

        /** On the handler's thread, once the view shows the bitmap. */
        void onBitmapShown(Bitmap bitmap);
    }

    public interface PlaceholderProvider {
        /** On the loader's thread; null shows no bitmap. */
        Bitmap getPlaceholder();
    }

    private final File cacheFile;
    private final ImageView view;
    private final BitmapTransform transform;
    private Handler handler;
    private String cacheTag = "";
    private LoadCallback callback;
    private PlaceholderProvider placeholderProvider;
    private Bitmap.CompressFormat compressFormat;

    public ImageLoader(File cacheFile, ImageView view, BitmapTransform transform) {
        this.cacheFile = cacheFile;
        this.view = view;
        this.transform = transform;
    }

    public void setImageHandler(Handler handler) {
        this.handler = handler;
    }

    public void setCacheTag(String cacheTag) {
        this.cacheTag = cacheTag;
    }

    public void setCallback(LoadCallback callback) {
        this.callback = callback;
    }

    public void setPlaceholderProvider(PlaceholderProvider placeholderProvider) {
        this.placeholderProvider = placeholderProvider;
    }

    public void setCompressFormat(Bitmap.CompressFormat compressFormat) {
        this.compressFormat = compressFormat;
    }

    public void load(final String source) {
        synchronized (pending) {
            // Registering before the job is queued means that the show of an earlier load into
            // this view already finds itself replaced.
            pending.put(view, this);
        }
        // The key does not include the source, so two sources with the same tag and cache file
        // share one memory entry.
        final String key = cacheTag + ":" + cacheFile.getAbsolutePath();
        loader.execute(new Runnable() {
            @Override
            public void run() {
                // A memory hit skips both decode and download, but onBitmapLoaded is still called.
                Bitmap bitmap = memory.get(key);
                try {
                    if (bitmap == null) {
                        bitmap = source.startsWith(CACHED) ? decode(source.substring(CACHED.length())) : download(source);
                        // decode and download throw instead of returning null, so a null never
                        // reaches the cache.
                        memory.put(key, bitmap);
                    }
                    if (callback != null) callback.onBitmapLoaded(bitmap);
                } catch (Exception e) {
                    Log.w(TAG, "image " + source + " not loaded: " + e);
                    // The placeholder is not put in the memory cache; with no provider, or a null
                    // placeholder, the job ends and the view keeps what it showed before.
                    bitmap = placeholderProvider == null ? null : placeholderProvider.getPlaceholder();
                    if (bitmap == null) return;
                }
                show(bitmap);
            }
        });
    }

    private Bitmap decode(String path) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) throw new IOException("no image in " + path);
        return transform.transform(bitmap);
    }

    private Bitmap download(String url) throws IOException {
        byte[] data = HttpUtils.get(url);
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap == null) throw new IOException("no image at " + url);
        bitmap = transform.transform(bitmap);
        Bitmap.CompressFormat format = compressFormat == null ? Bitmap.CompressFormat.JPEG : compressFormat;
        try (OutputStream out = new FileOutputStream(cacheFile)) {
            // Quality 90 matters for JPEG and WEBP; PNG is lossless and ignores it.
            bitmap.compress(format, 90, out);
        }
        return bitmap;
    }

    private void show(final Bitmap bitmap) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (pending) {
                    // Identity check: if a newer load or cancelPending has replaced or removed
                    // this entry, the bitmap is dropped; otherwise the entry is cleared, so a
                    // finished load leaves nothing behind for its view.
                    if (pending.get(view) != ImageLoader.this) return;
                    pending.remove(view);
                }
                view.setImageBitmap(bitmap);
                if (callback != null) callback.onBitmapShown(bitmap);
            }
        });
    }

    /**
     * A load still running for the view will not show its image.
     */
    public static void cancelPending(ImageView view) {
        synchronized (pending) {
            pending.remove(view);
        }
    }
}
