package lorrevel.megaplay;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import java.io.File;

import lorrevel.megaplay.content.ArchiveChannel;
import lorrevel.megaplay.content.Channel2;

/**
 * The screen that lists and plays content, as the adapters and helpers beside it see it.
 */
public interface BrowseScreen {
	Context getContext();

	Backend getBackend();

	boolean useShortTimeFormat();

	/** Between a guide entry's times and its title: " : " rather than " - ". */
	boolean useColonSeparator();

	/** Where the image at url is cached; null when there is none to load. */
	File getCacheFile(String url);

	/** Shown when an image can't be loaded. */
	Bitmap getDefaultBitmap();

	/** The image a view shows until its own loads: the first kind on a TV, the second on a touch screen. */
	void setDefaultImage(ImageView view, MainActivity.ImageKind tv, MainActivity.ImageKind touch);

	boolean isLocked(Channel2 channel);

	String getArchiveTitle(ArchiveChannel channel);

	/** Runs the task on the main thread after delay ms. */
	void postDelayed(Runnable task, long delay);
}
