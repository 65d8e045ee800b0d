package lorrevel.megaplay;

import android.content.Context;

import lorrevel.megaplay.content.ArchiveChannel;

/**
 * The screen that lists and plays content, as the adapters and helpers beside it see it.
 */
public interface BrowseScreen {
	Context getContext();

	boolean useShortTimeFormat();

	String getArchiveTitle(ArchiveChannel channel);
}
