/*
 * onTouch acts only on the release. The start point must be passed in through onDown, which this
 * class never calls itself, so a subclass or caller has to feed it the down position first.
 */
package lorrevel.corelib;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Takes a whole touch gesture and reports it on release: a tap where it moved less than the touch
 * slop, otherwise a swipe along its longer axis, forward when towards the left or the top.
 */
public abstract class SwipeDetector implements View.OnTouchListener {
    private final int touchSlop;
    private float downX, downY;

    public SwipeDetector(Context context) {
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public abstract void onTap(float x, float y);

    public abstract void onSwipeForward();

    public abstract void onSwipeBackward();

    public void onDown(float x, float y) {
        downX = x;
        downY = y;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            float dx = event.getX() - downX;
            float dy = event.getY() - downY;
            // The longer axis decides, and a tie goes to the vertical one: dx -120 and dy 30 with
            // a slop of 24 give delta -120, which is a forward swipe.
            float delta = Math.abs(dx) > Math.abs(dy) ? dx : dy;
            if (Math.abs(delta) < touchSlop) onTap(downX, downY);
            else if (delta < 0) onSwipeForward();
            else onSwipeBackward();
        }
        // Returning true for every event keeps the view receiving the gesture through to
        // ACTION_UP.
        return true;
    }
}
