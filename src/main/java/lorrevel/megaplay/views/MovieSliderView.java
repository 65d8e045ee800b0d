/*
 * Configures a sliding selector of movie cells and reports its geometry to the base class. Each
 * item is the cover plus a title row, with padding on both sides. The total width fits the visible
 * items with spacing only between them. All three constructors run the same configuration, which
 * uses the full horizontal spacing and enables forward rotation only.
 */
package lorrevel.megaplay.views;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import lorrevel.megaplay.SlideSelectorView;
import lorrevel.megaplay.content.Movie;
import lorrevel.megatv.R;

public class MovieSliderView extends SlideSelectorView<Movie> {

    public MovieSliderView(Context context) {
        super(context);
        configure();
    }

    private void configure() {
        setSpacing(getContext().getResources().getDimensionPixelSize(R.dimen.vod_item_spacing_h));
        // Backward rotation is not enabled here, so it stays at whatever the base class defaults
        // to.
        setSupportsRotateForward(true);
        setDesaturatedValue(1f);
        setDarkenedValue(1);
    }

    public int getViewHeight() {
        Resources resources = getContext().getResources();
        int padding = resources.getDimensionPixelSize(R.dimen.vod_item_padding);
        int coverHeight = resources.getDimensionPixelSize(R.dimen.vod_cover_height);
        int titleHeight = resources.getDimensionPixelSize(R.dimen.vod_title_height);
        // E.g. padding 8, cover 300 and title 40 give 8*2+300+40 = 356 pixels.
        return padding*2+coverHeight+titleHeight;
    }

    public int getViewWidth() {
        Resources resources = getContext().getResources();
        int padding = resources.getDimensionPixelSize(R.dimen.vod_item_padding);
        int coverWidth = resources.getDimensionPixelSize(R.dimen.vod_cover_width);
        return padding*2+coverWidth;
    }


    public MovieSliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        configure();
    }

    public MovieSliderView(Context context, AttributeSet attrs, int defStyleAttr) {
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
        // N items have N-1 gaps; e.g. item width 216, spacing 20 and 5 visible items give 236*5-20
        // = 1160.
        return (getItemWidth()+getSpacing())*getVisibleItems() -getSpacing();
    }

    @Override
    protected ImageView findImageView(View view) {
        // The same id MovieAdapter uses to find the cover on recycled cells.
        return view.findViewById(R.id.imgCoverImage);
    }
}
