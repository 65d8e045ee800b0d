/*
 * Builds one list cell per Season for a browse screen. It shows the season name, its episode count
 * and season-level progress from the host. It clears the cover and loads the new one when a URL is
 * present. A shared search string, when set, is highlighted in both the name and the count.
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
import lorrevel.megaplay.BrowseScreen;
import lorrevel.megaplay.CoverLoader;
import lorrevel.megaplay.ItemAdapter;
import lorrevel.megaplay.content.Season;
import lorrevel.megatv.R;

public class SeasonAdapter extends ItemAdapter<Season> {

    private final BrowseScreen host;

    public SeasonAdapter(BrowseScreen host) {
        this.host = host;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Recycled views skip inflation; every widget below is set again for this position.
        if (view == null) {
            view = View.inflate(parent.getContext(), R.layout.vod_season, null);
        }

        ImageView imageView = view.findViewById(R.id.imgVODSeasonIcon);
        Season item = (Season) getItem(position);

        // Setup the episode counter
        int n = item.getEpisodes().size();
        TextView txtCount = view.findViewById(R.id.txtVODSeasonEpisodes);
        txtCount.setText(String.valueOf(n));


        // Set progress
        ProgressBar progress = view.findViewById(R.id.barVODSeasonProgress);
        // Uses the host's season-specific progress method rather than the per-item setProgress
        // used by the movie and episode adapters.
        host.setSeasonProgress(item, progress);


        // Setup title
        TextView txtName = view.findViewById(R.id.txtVODSeasonName);
        txtName.setText(item.getName());


        Resources resources = host.getContext().getResources();
        int coverWidth = resources.getDimensionPixelSize(R.dimen.vod_cover_width);
        int coverHeight = resources.getDimensionPixelSize(R.dimen.vod_cover_height);
        // Clearing first stops a recycled cell from showing another season's cover while loading
        // or when the URL is empty.
        imageView.setImageBitmap(null);
        String imageUrl = item.getCoverUrl();
        if (!Utils.isEmpty(imageUrl)) {
            CoverLoader.loadImage(host, imageView, imageUrl, coverWidth, coverHeight);
        }

        if (highlightText != null) {
            HighlightUtils.highlight(txtName, highlightText);
            // The count is highlighted too, so a numeric search string can mark a matching episode
            // count.
            HighlightUtils.highlight(txtCount, highlightText);
        }

        view.setBackgroundResource(R.drawable.vod_slide_selector);

        return view;
    }

    /**
     * Shared by every SeasonAdapter instance; null turns highlighting off.
     */
    public static String highlightText = null;

}
