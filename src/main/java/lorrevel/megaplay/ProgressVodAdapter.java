/*
 * Shows each Movie from a private copy of the given list as a vod_item row. Each row has the
 * movie's name, a progress bar filled by the host screen, a cover loaded asynchronously, and a 4K
 * badge that is visible only for 4K items. Cover views are built once through
 * PlayerUtils.createCoverViews when a row is inflated and are found again by id when the row is
 * recycled. A row's activated state is turned on only after its cover has been shown.
 */
package lorrevel.megaplay;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import lorrevel.corelib.TextViewStyler;
import lorrevel.corelib.Utils;
import lorrevel.corelib.ImageLoader;
import lorrevel.megaplay.content.Movie;
import lorrevel.megatv.R;

public class ProgressVodAdapter extends BaseAdapter {
    protected static final String TAG = null;
    private final BrowseScreen host;
    final List<Movie> items = new ArrayList<Movie>();

    public ProgressVodAdapter(BrowseScreen browseScreen, List<Movie> items) {
        this.host = browseScreen;
        // The elements are copied, so later changes to the caller's list do not reach this
        // adapter.
        this.items.addAll(items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ImageView imgCoverImage;
        View imgCover4K;

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.vod_item, null);

            // Cover views are added to the imgVODIcon container only for freshly inflated rows.
            // Recycled rows already contain them, which is why the else branch looks them up by
            // id.
            ViewGroup layCoverImage = (ViewGroup) convertView.findViewById(R.id.imgVODIcon);
            View[] views = PlayerUtils.createCoverViews(layCoverImage);

            imgCoverImage = (ImageView) views[0];
            imgCover4K = views[1];
        } else {
            imgCoverImage = (ImageView) convertView.findViewById(R.id.imgCoverImage);
            imgCover4K = convertView.findViewById(R.id.imgCover4K);
        }
        // Resets a recycled row; it becomes activated again only when this item's cover is shown.
        convertView.setActivated(false);

        final View row = convertView;

        Movie item = (Movie) getItem(position);

        ProgressBar barVODProgress = (ProgressBar) convertView.findViewById(R.id.barVODProgress);
        host.setProgress(item, barVODProgress, null);

        final TextView txtName = (TextView) convertView.findViewById(R.id.txtVODName);
        txtName.setText(item.getName());

        Resources r = host.getContext().getResources();
        int imageWidth = r.getDimensionPixelSize(R.dimen.vod_cover_width);
        int imageHeight = r.getDimensionPixelSize(R.dimen.vod_cover_height);

        // Clears the previous item's bitmap so a recycled row shows no stale cover while the new
        // one loads, or when the item has no cover URL.
        imgCoverImage.setImageBitmap(null);
        // Set on every bind so a recycled row does not keep the previous item's badge state.
        imgCover4K.setVisibility(item.is4K() ? View.VISIBLE : View.GONE);
        String coverUrl = item.getCoverUrl();
        if (!Utils.isEmpty(coverUrl)) {
            ImageLoader.LoadCallback callback = new ImageLoader.LoadCallback() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap) {
                }

                @Override
                public void onBitmapShown(Bitmap bitmap) {
                    row.setActivated(true);
                }
            };
            // The callback's onBitmapShown activates the row once the image is displayed, and its
            // onBitmapLoaded does nothing.
            CoverLoader.loadImageWithCallback(host, imgCoverImage, coverUrl, imageWidth, imageHeight, callback);
        }

        // overrideTitle is a public, non-final static shared by every instance. When it is set,
        // every bound name is styled with it.
        if (overrideTitle != null)
            TextViewStyler.apply(txtName, overrideTitle);

        convertView.setBackgroundResource(R.drawable.vod_slide_selector);

        return convertView;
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
        // Ids are only positions, so they change whenever the list order changes.
        return position;
    }

    public static String overrideTitle;
}
