/*
 * Generic callback, typed by item, used by the VOD sliders for movies, seasons and episodes.
 */
package lorrevel.megaplay;

/**
 * Told of the item of a SlideSelectorView that is clicked, or picked with the D-pad's centre.
 */
public interface SlideItemClickListener<T> {
	void onItemClick(T item);
}
