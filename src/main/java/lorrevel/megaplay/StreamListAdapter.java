/*
 * List adapter that builds one row per LiveChannel, using the header layout for ArchiveChannel
 * items and the item layout otherwise. Each row starts an icon download. For non-archive items it
 * also fills the number and the lock, favorite and archive indicators, and hands the title and
 * progress bar to a ChannelProgressUpdater that loads EPG data. Static style strings, when set,
 * are applied to the text views through TextViewStyler.
 */
package lorrevel.megaplay;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import lorrevel.corelib.TextViewStyler;
import lorrevel.corelib.ImageLoader;
import lorrevel.megatv.R;
import lorrevel.megaplay.content.ArchiveChannel;
import lorrevel.megaplay.content.LiveChannel;

public class StreamListAdapter extends BaseAdapter {
	
	protected static final String EMPTY_TEXT = null;
	final List<LiveChannel> items;
	private final BrowseScreen owner;
	private final Backend backend;
	private final int itemLayout;
	private final int headerLayout;

	public StreamListAdapter(final BrowseScreen owner, final List<LiveChannel> items, int itemLayout, int headerLayout) {
		this.items = items;
		this.owner = owner;
		this.backend = owner.getBackend();
		this.itemLayout = itemLayout;
		this.headerLayout = headerLayout;
	}
	
	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		LiveChannel stream = (LiveChannel) getItem(position);
		boolean isArchive = stream instanceof ArchiveChannel;
		int layout = isArchive ? headerLayout : itemLayout;
		// A new row is inflated on every call and the passed-in view is not reused, so no row
		// state carries over between positions.
		final View itemView = LayoutInflater.from(parent.getContext()).inflate(layout , null);
		final TextView txtStreamName = (TextView) itemView.findViewById(R.id.txtStreamName);
		txtStreamName.setText(stream.getName());
		ImageView imgStreamIcon = (ImageView) itemView.findViewById(R.id.imgStreamIcon);
		// Clears any pending load on this view and its old bitmap before the default image and a
		// new 120×120 download are set.
		ImageLoader.cancelPending(imgStreamIcon);
		imgStreamIcon.setImageBitmap(null);
		owner.setDefaultImage(imgStreamIcon, MainActivity.ImageKind.StreamIcon, MainActivity.ImageKind.StreamIcon);
		ImageDownloadTask task = new ImageDownloadTask(owner, imgStreamIcon, stream.getIconUrl(), 120, 120);
		task.execute();
		
		boolean favorite = false;
		boolean locked = false;
		boolean archived = false;
		
		TextView txtStreamTitle = (TextView) itemView.findViewById(R.id.txtStreamTitle);
		if (isArchive) {
			txtStreamTitle.setText(owner.getArchiveTitle((ArchiveChannel) stream));
		} else {
			TextView txtStreamNumber = (TextView) itemView.findViewById(R.id.txtStreamNumber);
			txtStreamNumber.setText(stream.getNumber());
			txtStreamTitle.setText("");
			ProgressBar barStreamProgress = (ProgressBar) itemView.findViewById(R.id.barStreamProgress);
			barStreamProgress.setProgress(0);
			// The max stays 0 until the updater sets it to 1000 once a current program is known.
			barStreamProgress.setMax(0);
			locked = owner.isLocked(stream);
			favorite = backend.isFavorite(stream);
			archived = stream.hasArchive();
			ChannelProgressUpdater updater = new ChannelProgressUpdater(backend, stream, txtStreamTitle, barStreamProgress);
			// The updater keeps refreshing this row's title and bar for as long as the view stays
			// attached.
			backend.loadEpg(stream, updater);
			if (txtStreamNumberText != null) TextViewStyler.apply(txtStreamNumber, txtStreamNumberText);
		}
		
		// Both filters multiply the icon colours, dark grey for off and light grey for on.
		PorterDuffColorFilter offColorFilter = new PorterDuffColorFilter(0xff404040, PorterDuff.Mode.MULTIPLY);
		PorterDuffColorFilter onColorFilter = new PorterDuffColorFilter(0xffe0e0e0, PorterDuff.Mode.MULTIPLY);
		
		ImageView iconLocked = (ImageView) itemView.findViewById(R.id.iconLocked);
		ImageView iconFavorited = (ImageView) itemView.findViewById(R.id.iconFavorited);
		ImageView iconArchived = (ImageView) itemView.findViewById(R.id.iconArchived);
		// Only iconLocked is checked, so a layout that has it must also provide the favorite and
		// archive icons.
		if (iconLocked != null) {
			iconLocked.setColorFilter(locked ? onColorFilter : offColorFilter);
			iconFavorited.setColorFilter(favorite ? onColorFilter : offColorFilter);
			iconArchived.setColorFilter(archived ? onColorFilter : offColorFilter);
		}
		
		if (txtStreamNameText != null) TextViewStyler.apply(txtStreamName, txtStreamNameText);
		if (txtStreamTitleText != null) TextViewStyler.apply(txtStreamTitle, txtStreamTitleText);
		
		return itemView;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they do not stay stable when the list changes.
		return position;
	}

	/**
	 * These fields are static, so one style string applies to every adapter instance; null leaves
	 * the view's own style in place.
	 */
	public static String txtStreamNumberText;
	public static String txtStreamNameText;
	public static String txtStreamTitleText;
}
