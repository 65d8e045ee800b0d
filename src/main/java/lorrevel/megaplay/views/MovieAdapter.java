/*
 * Builds one list cell per Movie for a browse screen. A new cell gets its cover and 4K badge views
 * from PlayerUtils inside the layout's image container, while a recycled cell looks them up by id.
 * Each bind resets the cell's activated state, progress, title, badge and cover. The cell becomes
 * activated again only when the asynchronously loaded cover is actually shown. A shared search
 * string, when set, is highlighted in the title.
 */
package lorrevel.megaplay.views;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import lorrevel.corelib.HighlightUtils;
import lorrevel.corelib.Utils;
import lorrevel.corelib.ImageLoader;
import lorrevel.megaplay.BrowseScreen;
import lorrevel.megaplay.CoverLoader;
import lorrevel.megaplay.ItemAdapter;
import lorrevel.megaplay.PlayerUtils;
import lorrevel.megaplay.content.Movie;
import lorrevel.megatv.R;

public class MovieAdapter extends ItemAdapter<Movie> {

    private final BrowseScreen host;

    public MovieAdapter(BrowseScreen host) {
        this.host = host;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ImageView imgCover = null;
        View img4K = null;

        // The reuse branch finds the cover and badge by the ids imgCoverImage and imgCover4K, so
        // it depends on the views created by PlayerUtils carrying those ids.
        if (view == null) {
            view = View.inflate(parent.getContext(), R.layout.vod_item, null);
            ViewGroup imgContainer = view.findViewById(R.id.imgVODIcon);
            View[] views = PlayerUtils.createCoverViews(imgContainer);
            imgCover = (ImageView) views[0];
            img4K = views[1];
        } else {
            imgCover = view.findViewById(R.id.imgCoverImage);
            img4K = view.findViewById(R.id.imgCover4K);
        }

        // Activated is cleared on every bind and only set back in onBitmapShown, so a cell is
        // activated only once its own cover is displayed; a movie without a cover URL stays
        // inactive.
        view.setActivated(false);
        view.setFocusable(false);

        // The final copy lets the anonymous callback below reach this cell after getView has
        // returned.
        final View itemView = view;
        Movie item = (Movie) getItem(position);

        // Set progress
        ProgressBar progress = itemView.findViewById(R.id.barVODProgress);
        host.setProgress(item, progress, null);

        // Setup title
        TextView txtName = itemView.findViewById(R.id.txtVODName);
        txtName.setText(item.getTitle());


        Resources resources = host.getContext().getResources();
        int coverWidth = resources.getDimensionPixelSize(R.dimen.vod_cover_width);
        int coverHeight = resources.getDimensionPixelSize(R.dimen.vod_cover_height);
        imgCover.setImageBitmap(null);

        // Set on every bind because a recycled cell keeps the previous movie's badge visibility;
        // GONE also removes it from layout.
        img4K.setVisibility(item.is4K()? View.VISIBLE: View.GONE);

        String imageUrl = item.getCoverUrl();
        if (!Utils.isEmpty(imageUrl)) {
            // Only onBitmapShown acts; the loaded event is ignored.
            ImageLoader.LoadCallback imageLoaderCallback = new ImageLoader.LoadCallback() {
                @Override
                public void onBitmapLoaded(Bitmap b) {}

                @Override
                public void onBitmapShown(Bitmap b) {
                    itemView.setActivated(true);
                }
            };
            CoverLoader.loadImageWithCallback(host, imgCover, imageUrl, coverWidth, coverHeight, imageLoaderCallback);
        }


        if (highlightText != null) {
            HighlightUtils.highlight(txtName, highlightText);
        }

        view.setBackgroundResource(R.drawable.vod_slide_selector);

        return view;
    }

    /**
     * Shared by every MovieAdapter instance; null turns highlighting off.
     */
    public static String highlightText = null;

}
