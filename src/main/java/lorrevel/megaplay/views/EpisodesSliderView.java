/*
 * Configures a sliding selector of episode cells and reports its geometry to the base class. Each
 * item is the episode thumbnail size plus padding on both sides. The total width fits the visible
 * items with spacing only between them. All three constructors run the same configuration, which
 * uses half the horizontal item spacing and enables rotation both forward and back.
 */
package lorrevel.megaplay.views;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import lorrevel.megaplay.SlideSelectorView;
import lorrevel.megaplay.content.Episode;
import lorrevel.megatv.R;

public class EpisodesSliderView extends SlideSelectorView<Episode> {

    public EpisodesSliderView(Context context) {
        super(context);
        configure();
    }

    private void configure() {
        // Half of the shared horizontal spacing, while the movie and season sliders use the full
        // value.
        setSpacing(getContext().getResources().getDimensionPixelSize(R.dimen.vod_item_spacing_h)/2);
        setSupportsRotateBack(true);
        setSupportsRotateForward(true);
        setDesaturatedValue(1f);
        setDarkenedValue(1);
    }

    public int getViewHeight() {
        Resources resources = getContext().getResources();
        int padding = resources.getDimensionPixelSize(R.dimen.vod_item_padding);
        int coverHeight = resources.getDimensionPixelSize(R.dimen.vod_episode_height);
        // Padding counts on top and bottom; unlike the movie and season sliders, no title height
        // is added.
        return padding*2+coverHeight;
    }

    public int getViewWidth() {
        Resources resources = getContext().getResources();
        int padding = resources.getDimensionPixelSize(R.dimen.vod_item_padding);
        int coverWidth = resources.getDimensionPixelSize(R.dimen.vod_episode_width);
        return padding*2+coverWidth;
    }


    public EpisodesSliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        configure();
    }

    public EpisodesSliderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        configure();
    }

    @Override
    public int getItemHeight() {
        return getViewHeight();
    }

    @Override
    public int getItemWidth() {
        return getViewWidth();
    }

    @Override
    public int getTotalHeight() {
        return getViewHeight();
    }

    @Override
    public int getTotalWidth() {
        // N items have N-1 gaps, hence the trailing subtraction; e.g. item width 200, spacing 10
        // and 4 visible items give 210*4-10 = 830.
        return (getItemWidth()+getSpacing())*getVisibleItems() -getSpacing();
    }

    @Override
    protected ImageView findImageView(View view) {
        // Must match the thumbnail id that EpisodeAdapter fills, so the base class finds the right
        // image in each cell.
        return view.findViewById(R.id.imgVODEpisodeIcon);
    }
}
