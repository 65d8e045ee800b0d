/*
 * Lists what the content adapters and helpers need from the screen they run in. That covers the
 * context and Backend, time and separator formats, image caching and default images, channel locks
 * and archive titles, delayed work on the main thread, watch progress drawn on bars, and how VOD
 * rows behave. Helpers written against this interface need no reference to MainActivity beyond its
 * ImageKind values.
 */
package lorrevel.megaplay;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.File;

import lorrevel.megaplay.content.ArchiveChannel;
import lorrevel.megaplay.content.LiveChannel;
import lorrevel.megaplay.content.Movie;
import lorrevel.megaplay.content.Season;
import lorrevel.megaplay.content.WatchProgress;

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

	boolean isLocked(LiveChannel channel);

	String getArchiveTitle(ArchiveChannel channel);

	/** Runs the task on the main thread after delay ms. */
	void postDelayed(Runnable task, long delay);

	/** How far a movie or episode has been watched; a null progress is read from what is saved. */
	void setProgress(Movie movie, ProgressBar bar, WatchProgress progress);

	/** How many of a season's episodes have been watched. */
	void setSeasonProgress(Season season, ProgressBar bar);

	/** VOD rows show only the movies that fit, and a button that opens the whole row. */
	boolean isVodRowsLimited();

	void openVodRow(VodRow row);
}
