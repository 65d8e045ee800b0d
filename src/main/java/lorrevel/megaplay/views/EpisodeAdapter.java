/*
 * Builds one list cell per Episode for a browse screen. It inflates or reuses the episode layout
 * and lets the host fill the progress bar. It labels the cell with the episode number through a
 * format string, clears the thumbnail and starts loading the new one when a cover URL is present.
 * The host supplies the context for resources and the progress logic, and a shared search string,
 * when set, is highlighted in the label.
 */
package lorrevel.megaplay.views;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import lorrevel.corelib.HighlightUtils;
import lorrevel.corelib.Utils;
import lorrevel.megaplay.ItemAdapter;
import lorrevel.megaplay.ThumbnailLoader;
import lorrevel.megaplay.BrowseScreen;
import lorrevel.megaplay.content.Episode;
import lorrevel.megatv.R;

public class EpisodeAdapter extends ItemAdapter<Episode> {

    private final BrowseScreen host;

    public EpisodeAdapter(BrowseScreen host) {
        this.host = host;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A recycled view skips inflation, so each widget below is set again for this position
        // rather than trusting what the previous episode left there.
        if (view == null) {
            view = View.inflate(parent.getContext(), R.layout.vod_episode, null);
        }

        final View itemView = view;
        Episode item = (Episode) getItem(position);

        // Set progress
        ProgressBar progress = itemView.findViewById(R.id.barVODEpisodeProgress);
        // The last argument is passed as null here; the host decides how the bar reflects this
        // episode's progress.
        host.setProgress(item, progress, null);

        // Setup episode name
        TextView txtName = itemView.findViewById(R.id.txtVODEpisodeName);
        txtName.setText(String.format(host.getContext().getString(R.string.episode_label), item.getNumber()));

        Resources resources = host.getContext().getResources();
        int coverWidth = resources.getDimensionPixelSize(R.dimen.vod_episode_width);
        int coverHeight = resources.getDimensionPixelSize(R.dimen.vod_episode_height);
        ImageView imageView = itemView.findViewById(R.id.imgVODEpisodeIcon);
        // Clearing first keeps a recycled cell from showing the previous episode's thumbnail while
        // the new one loads, or at all when the URL is empty.
        imageView.setImageBitmap(null);
        String imageUrl = item.getCoverUrl();
        if (!Utils.isEmpty(imageUrl)) {
            ThumbnailLoader.loadThumbnail(host, imageView, imageUrl, coverWidth, coverHeight);
        }

        if (highlightText != null) {
            HighlightUtils.highlight(txtName, highlightText);
        }

        view.setBackgroundResource(R.drawable.vod_slide_selector);

        return view;
    }

    /**
     * Shared by every EpisodeAdapter instance; null turns highlighting off.
     */
    public static String highlightText = null;

}
