/*
 * Scroller whose scrolls last the duration fixed at construction, whatever duration a caller asks
 * for; every constructor stores that value, and both startScroll overloads pass it to the
 * superclass.
 */
package lorrevel.corelib;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class FixedDurationScroller extends Scroller {

    private final int duration;

    public FixedDurationScroller(Context context, int duration) {
        super(context);
        this.duration = duration;
    }

    public FixedDurationScroller(Context context, Interpolator interpolator, int duration) {
        super(context, interpolator);
        this.duration = duration;
    }

    public FixedDurationScroller(Context context, Interpolator interpolator, boolean flywheel, int duration) {
        super(context, interpolator, flywheel);
        this.duration = duration;
    }

    /**
     * The caller's duration is discarded, so code that passes its own timing still gets the fixed
     * one; e.g. a request for 250 ms on a scroller built with 1000 runs for 1000 ms.
     */
    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int ignored) {
        super.startScroll(startX, startY, dx, dy, duration);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, duration);
    }
}
