/*
 * Shows items from an ItemAdapter as a horizontal or vertical strip of equal-size child views. A
 * highlighted selection moves through them by D-pad keys, swipes or clicks. When the adapter holds
 * more items than fit (a carousel), the view keeps visibleItems plus two children, one hidden
 * beyond each edge, and scrolls by sliding the whole view one slot; when the slide ends it drops
 * the child at one end, fetches the next view from the adapter for the other end and moves the
 * adapter position. Otherwise every item becomes a child and only the selected index changes.
 * Focus changes set or clear the selection, shown by scale, alpha and color-filter animations.
 */
package lorrevel.megaplay;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import lorrevel.corelib.AndroidUtils;
import lorrevel.corelib.ResultCallback;
import lorrevel.corelib.SwipeDetector;
import lorrevel.megatv.R;

/**
 * Subclasses supply item and total sizes, and may return an ImageView from findImageView to enable
 * the darkening color filter and its glow animation.
 */
public abstract class SlideSelectorView<T> extends FrameLayout {
    /**
     * Picks the axis used for child placement, the slide direction and which D-pad keys scroll.
     */
    public enum Orientation {Horizontal, Vertical}

    /**
     * Number of hidden leading children in a carousel, so child 1 is the first visible slot and
     * child indices run one ahead of adapter offsets from the position.
     */
    private static final int STEP = 1;
    private static final String TAG = SlideSelectorView.class.getSimpleName();

    private ItemAdapter<T> adapter;
    ResultCallback<T> onItemSelectedListener;
    ResultCallback<T> onItemSelectedStartListener;
    SlideItemClickListener<T> itemClickListener;

    private SwipeDetector swipeDetector;

    private Orientation orientation = Orientation.Horizontal;
    private int spacing = 0;
    /**
     * Captured by layoutChildren; the slide distance reads these, so they stay 0 until the first
     * layout.
     */
    private int cachedItemWidth = 0;
    private int cachedItemHeight = 0;
    private int visibleItems = 3;

    /**
     * Set by forceLayout and cleared by onLayout, so children are placed again only after a
     * forceLayout rather than on every layout pass.
     */
    boolean needsLayout = true;
    /**
     * True while a carousel slide runs; further scroll requests are swallowed until onAnimationEnd
     * resets it.
     */
    private boolean animating = false;

    /**
     * Fraction from setZoom; 0 and 1 both mean no scale animation.
     */
    private float zoom = 0;
    /**
     * Fraction from setAlpha(int); 0 and 1 both mean no alpha animation and no resting alpha on
     * items.
     */
    private float alpha = 1f;
    private boolean focused = false;

    /**
     * Index of the highlighted child, not of the adapter item; -1 while unfocused.
     */
    private int selectedIndex = -1;
    private boolean supportsRotateBack = false;
    private boolean supportsRotateForward = false;
    private final float defaultSaturation = 0.75f;
    private final float defaultDarkness = 0.7f;

    /**
     * Color filter levels for unselected images; the glow animator blends them toward 1 for the
     * selected one.
     */
    private float desaturatedValue = defaultSaturation;
    private float darkenedValue = defaultDarkness;
    private boolean keepCenterSelected = false;
    /**
     * Set by a swipe so the slide end marks the child at selectedIndex as selected, since a swipe
     * does not go through updateSelection.
     */
    boolean swipePending = false;
    /**
     * Child index stored when focus is lost, or set by setPreferredSelection, and restored on a
     * later focus gain.
     */
    int preferredSelection = -1;
    boolean keepLastSelected = false;

    public SlideSelectorView(Context context) {
        super(context);
        initAttributes(null);
    }

    public SlideSelectorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(attrs);
    }

    public SlideSelectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs);
    }

    /**
     * Reads index 0 of the SlideSelectorView styleable as a mouse-support flag; only when it is
     * true is a SwipeDetector created, otherwise touch input goes straight to FrameLayout.
     */
    private void initAttributes(AttributeSet attrs) {
        setFocusable(true);
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.SlideSelectorView, 0, 0);
        boolean mouseSupport = false;
        try {
            mouseSupport = a.getBoolean(0, false);
        } finally {
            a.recycle();
        }
        if (mouseSupport) {
            swipeDetector = new SwipeDetector(getContext()) {
                @Override
                public void onTap(final float x, final float y) {
                    // A tap is replayed as a synthetic down event now and an up event posted 100
                    // ms later, both sent to FrameLayout's dispatchTouchEvent so they skip this
                    // class's override and cannot reach the swipe detector again; the children
                    // then see an ordinary press and release.
                    final long downTime = SystemClock.uptimeMillis();
                    MotionEvent down = MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0);
                    SlideSelectorView.super.dispatchTouchEvent(down);
                    down.recycle();
                    SlideSelectorView.this.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            long upTime = SystemClock.uptimeMillis();
                            MotionEvent up = MotionEvent.obtain(downTime, upTime, MotionEvent.ACTION_UP, x, y, 0);
                            SlideSelectorView.super.dispatchTouchEvent(up);
                            up.recycle();
                        }
                    }, 100);
                }

                @Override
                public void onSwipeForward() {
                    // Flags the swipe before scrolling, so a carousel slide moves the highlight to
                    // child 1 when the center is not kept, and the slide end re-marks the selected
                    // child.
                    SlideSelectorView.this.swipePending = true;
                    SlideSelectorView.this.scrollForward();
                }

                @Override
                public void onSwipeBackward() {
                    SlideSelectorView.this.swipePending = true;
                    SlideSelectorView.this.scrollBackward();
                }
            };
        }
    }

    /**
     * Builds a 200 ms translation of the whole view by offset pixels along the current axis;
     * setFillAfter keeps the view shifted until the end listener clears the animation and lays the
     * children out again.
     */
    private Animation createSlideAnimation(Animation.AnimationListener onEnd, int offset) {
        Animation animation = new TranslateAnimation(0, orientation==Orientation.Horizontal ? offset : 0, 0, orientation==Orientation.Horizontal ? 0 : offset);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.setDuration(200);
        animation.setAnimationListener(onEnd);
        animation.setFillAfter(true);
        return animation;
    }

    private boolean isAnimating(){
        return animating;
    }

    /**
     * Middle visible slot counted from the first visible item, e.g. 5 visible items give 2;
     * carousel callers add STEP to get the child index.
     */
    private int getCenterIndex() {
        return getVisibleItems() / 2;
    }

    /**
     * With 3 visible items, 3 adapter items fill the strip without scrolling while 4 make a
     * carousel; most methods branch on this.
     */
    private boolean isCarousel() {
        return adapter.getCount() > visibleItems;
    }

    /**
     * Measures each child to the exact item size and places child i at i times item size plus
     * spacing, so in a carousel child 0 lands at the start of the widened view. Click listeners
     * are set again on each pass, and each child is tagged -1, 0 or 1 for before, at or after the
     * middle child, e.g. with 7 children the middle is child 3.
     */
    private void layoutChildren() {
        cachedItemWidth = getItemWidth();
        cachedItemHeight = getItemHeight();
        Log.d(TAG, String.format("layoutSroll w:%d h:%d", cachedItemWidth, cachedItemHeight));
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            // In a carousel only the selected child may show as selected, and only while focused.
            if (isCarousel()) view.setSelected(i == selectedIndex && focused);
            view.measure(MeasureSpec.makeMeasureSpec(cachedItemWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(cachedItemHeight, MeasureSpec.EXACTLY));
            if (orientation == Orientation.Horizontal) {
                int x = cachedItemWidth * i + spacing * i;
                view.layout(x, 0, x + cachedItemWidth, cachedItemHeight);
            } else {
                int y = cachedItemHeight * i + spacing * i;
                view.layout(0, y, cachedItemWidth, y + cachedItemHeight);
            }
            setClickListener(view);
            int centerIndex = getChildCount() / 2;
            view.setTag(R.string.tag_index, i < centerIndex ? -1 : i > centerIndex ? 1 : 0);
        }
    }

    /**
     * Non-sliding step: refuses with fewer than two items or at the last index, otherwise shrinks
     * the old child, bumps selectedIndex and runs the select animations and listener.
     */
    private boolean moveForward() {
        if (adapter.getCount() < 2) return false;
        if (selectedIndex >= (adapter.getCount() - 1)) return false;

        clearSelection();
        selectedIndex++;
        updateSelection();
        return true;
    }

    private boolean moveBackward() {
        if (adapter.getCount() < 2) return false;
        if (selectedIndex <= 0) return false;

        clearSelection();
        selectedIndex--;
        updateSelection();
        return true;
    }

    /**
     * A child shows as selected only when it is at selectedIndex and the view has focus or the
     * device has a touch screen; the listener, if set, gets the current item on every call, even
     * when no child is marked.
     */
    private void updateSelection() {
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            boolean selected = i == selectedIndex && (focused || MainActivity.hasTouchScreen);
            view.setSelected(selected);
            if (selected) {
                startItemAnimation(i, getScaleAnimationGrow());
                startGlowAnimation(i, true);
            }
        }
        if (onItemSelectedListener != null) onItemSelectedListener.onResult(getSelectedItem());
    }

    /**
     * Undoes the selected state and its animations on the current child; with selectedIndex -1 it
     * does nothing.
     */
    private void clearSelection() {
        if (selectedIndex >= 0 && selectedIndex < adapter.getCount()) {
            getChildAt(selectedIndex).setSelected(false);
            startItemAnimation(selectedIndex, getScaleAnimationShrink());
            startGlowAnimation(selectedIndex, false);
        }
    }

    private T getSelectedItem() {
        return (T) adapter.getItem(getAdapterSelectedIndex());
    }

    private Animation getScaleAnimationGrow() {
        return createScaleAnimation(true);
    }

    private Animation getScaleAnimationShrink() {
        return createScaleAnimation(false);
    }

    /**
     * fill true grows: scale 1 to zoom and alpha from alpha to 1; false reverses both. E.g. zoom
     * 1.2 and alpha 0.6 grow from 1 to 1.2 and from 0.6 to 1. With the 1/zoom resting scale from
     * applyZoom, a grown item ends at its natural size. Returns null when neither effect is
     * active, which startItemAnimation treats as no animation.
     */
    private Animation createScaleAnimation(boolean fill) {
        boolean valid = false;

        AnimationSet animationSet = new AnimationSet(true);
        animationSet.setInterpolator(new AccelerateDecelerateInterpolator());

        animationSet.setDuration(200);
        animationSet.setFillAfter(true);

        if (zoom != 0 && zoom != 1) {
            valid = true;
            float scale = fill ? 1 : zoom;
            float toScale = fill ? zoom : 1;

            ScaleAnimation zoomAnimation = new ScaleAnimation(scale, toScale, scale, toScale, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
            animationSet.addAnimation(zoomAnimation);
        }
        if (alpha != 0 && alpha != 1) {
            valid = true;
            float fromAlpha = fill ? alpha : 1.0f;
            float toAlpha = fill ? 1 : alpha;

            AlphaAnimation alphaAnimation = new AlphaAnimation(fromAlpha, toAlpha);
            animationSet.addAnimation(alphaAnimation);
        }
        return valid ? animationSet : null;
    }

    /**
     * Width of all children including the two hidden ones, e.g. item width 100, spacing 10 and 3
     * visible give 110 × 5 − 10 = 540.
     */
    private int getVirtualWidth() {
        return (getItemWidth() + spacing) * (visibleItems + 2) - spacing;
    }

    /**
     * Reads the adapter index from the tag_item_index tag set when the child was built; on touch
     * screens the click also moves the selection there before the listener gets the item. Nothing
     * happens without a listener.
     */
    private void setClickListener(View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    int index = (Integer) v.getTag(R.string.tag_item_index);
                    if (MainActivity.hasTouchScreen) {
                        setSelectedIndexFromAdapter(index);
                    }

                    itemClickListener.onItemClick(adapter.getItemAt(index));
                }
            }
        });
    }

    public abstract int getTotalWidth();
    public abstract int getTotalHeight();

    public abstract int getItemHeight();

    public abstract int getItemWidth();

    public ItemAdapter<T> getAdapter() {
        return adapter;
    }

    public Orientation getOrientation() {
        return orientation;
    }

    /**
     * Child index, not adapter index; see getAdapterSelectedIndex.
     */
    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * In a carousel child 0 holds adapter item position − 1, so child k holds position + k − 1;
     * e.g. position 4 and selectedIndex 3 give item 6.
     */
    protected int getAdapterSelectedIndex() {
        return isCarousel() ? adapter.getPosition() + selectedIndex - 1 : selectedIndex;
    }

    public int getSpacing() {
        return spacing;
    }

    public int getVisibleItems() {
        return visibleItems;
    }

    /**
     * In a carousel where canWrapForward is false the strip slides; otherwise moveForward only
     * shifts the highlight. Returns true while a slide is still running so repeated keys are
     * consumed, and false when no move is possible.
     */
    public boolean scrollForward() {
        if (isCarousel() && !canWrapForward()) {
            if (isAnimating())
                return true;

            if (!canScrollForward())
                return false;

            animating = true;

            Animation slide = createSlideAnimation(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) { }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The translation is dropped and the children are rebuilt in the same pass:
                    // removing child 0 shifts every child down one index, matching the one-slot
                    // shift on screen, so the highlighted child keeps its place.
                    clearAnimation();
                    removeViewAt(0);
                    int position = adapter.getPosition();
                    // Before the advance the children cover position − 1 to position +
                    // visibleItems, so the new last child is the item just past that, e.g.
                    // position 4 with 5 visible fetches item 10. The position is advanced only
                    // after the fetch, so this uses the old position.
                    int itemIndex = position + visibleItems + 1;
                    View view = adapter.getView(itemIndex, null, SlideSelectorView.this);
                    view.setTag(R.string.tag_item_index, itemIndex);
                    applyZoom(view);
                    applyColorFilter(view);
                    addView(view);
                    AndroidUtils.refreshLayout(SlideSelectorView.this);
                    adapter.setPosition(position + 1);
                    layoutChildren();
                    animating = false;
                    // Swipes skip the selection pass, so the child at selectedIndex is marked
                    // here.
                    if (swipePending) {
                        getChildAt(selectedIndex).setSelected(true);
                        swipePending = false;
                    }
                    if (onItemSelectedListener != null) onItemSelectedListener.onResult(getSelectedItem());
                }

                @Override
                public void onAnimationRepeat(Animation animation) { }
            }, -((orientation == Orientation.Horizontal ? cachedItemWidth : cachedItemHeight) + spacing));

            // Child holding the highlight: with keepCenterSelected the middle visible child (e.g.
            // 5 visible items give child 3), otherwise child 1, the first visible one.
            int center = keepCenterSelected ? getCenterIndex() + STEP : 1;
            if (!keepCenterSelected && swipePending) {
                selectedIndex = 1;
            }

            // The next child grows and the current one shrinks before the slide, so once indices
            // shift down at the end the grown child sits at the highlighted slot.
            getChildAt(center).setSelected(false);
            startItemAnimation(center + STEP, getScaleAnimationGrow());
            startItemAnimation(center + 0, getScaleAnimationShrink());
            startGlowAnimation(center + STEP, true);
            startGlowAnimation(center + 0, false);
            startAnimation(slide);
            // Runs before the adapter position changes, so getSelectedItem here is computed from
            // the old position.
            if (onItemSelectedStartListener != null) onItemSelectedStartListener.onResult(getSelectedItem());

            return true;
        } else {
            return moveForward();
        }
    }

    /**
     * Mirror of scrollForward: slides by one slot in the positive direction, dropping the last
     * child and inserting a new leading child at index 0.
     */
    public boolean scrollBackward() {
        if (isCarousel() && !canWrapBackward()) {
            if (isAnimating())
                return true;

            if (!canScrollBackward())
                return false;

            animating = true;
            Animation slide = createSlideAnimation(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    clearAnimation();
                    int lastChild = getChildCount() - 1;
                    removeViewAt(lastChild);
                    // Here the position moves back first and the new hidden leading child is the
                    // item before it, e.g. position 4 becomes 3 and item 2 is fetched.
                    int firstVisible = adapter.getPosition() - 1;
                    int itemIndex = firstVisible - 1;
                    adapter.setPosition(firstVisible);

                    final View view = adapter.getView(itemIndex, null, SlideSelectorView.this);
                    view.setTag(R.string.tag_item_index, itemIndex);
                    applyZoom(view);
                    applyColorFilter(view);
                    addView(view, 0);
                    AndroidUtils.refreshLayout(SlideSelectorView.this);
                    layoutChildren();
                    animating = false;
                    if (swipePending) {
                        getChildAt(selectedIndex).setSelected(true);
                        swipePending = false;
                    }
                    if (onItemSelectedListener != null) onItemSelectedListener.onResult(getSelectedItem());
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            }, ((orientation == Orientation.Horizontal ? cachedItemWidth : cachedItemHeight) + spacing));

            int center = keepCenterSelected ? getCenterIndex() + STEP : 1;
            if (!keepCenterSelected && swipePending) {
                selectedIndex = 1;
            }

            getChildAt(center).setSelected(false);
            // The previous child grows and the current one shrinks, since inserting at index 0
            // shifts the grown child up into the highlighted slot.
            startItemAnimation(center - STEP, getScaleAnimationGrow());
            startItemAnimation(center + 0, getScaleAnimationShrink());
            startGlowAnimation(center - STEP, true);
            startGlowAnimation(center + 0, false);
            startAnimation(slide);
            if (onItemSelectedStartListener != null) onItemSelectedStartListener.onResult(getSelectedItem());

            return true;
        } else {
            return moveBackward();
        }
    }

    /**
     * With rotation enabled the bounds check is skipped, so the adapter is asked for indices past
     * its count. With keepCenterSelected a slide is allowed while position + visibleItems ≤ count
     * − 1, e.g. count 10 with 5 visible allows positions up to 5; otherwise while position < count
     * − 1.
     */
    private boolean canScrollForward() {
        if (supportsRotateForward) return true;
        return keepCenterSelected ? adapter.getPosition() + visibleItems <= adapter.getCount() - 1 : adapter.getPosition() < adapter.getCount() - 1;
    }

    private boolean canScrollBackward() {
        if (supportsRotateBack) return true;
        return adapter.getPosition() > 0;
    }

    /**
     * With keepCenterSelected, tells whether the highlight should move among visible children
     * instead of sliding: true near either end, false at the last item. E.g. count 10 with 5
     * visible (center 2): selected 0–1 and 7–8 move the highlight, 2–6 slide.
     */
    private boolean canWrapForward() {
        if (!keepCenterSelected) return false;
        int selected = getAdapterSelectedIndex();
        if (selected >= adapter.getCount() - 1) return false;
        int centerIndex = getCenterIndex();
        return selected < centerIndex || selected + centerIndex >= (adapter.getCount() - 1);
    }

    /**
     * Backward counterpart with its own bounds: for count 10 and center 2, selected 1–2 and 8–9
     * move the highlight, 3–7 slide, and selected 0 gives false.
     */
    private boolean canWrapBackward() {
        if (!keepCenterSelected) return false;
        int selected = getAdapterSelectedIndex();
        if (selected <= 0) return false;
        int centerIndex = getCenterIndex();
        return selected <= centerIndex || selected + centerIndex > adapter.getCount() - 1;
    }

    /**
     * Maps an adapter index to a carousel child by the item tags, storing child − 1 because
     * setSelectedIndex adds one again; if no child carries the index it is used unchanged, and if
     * several do the last wins.
     */
    private void setSelectedIndexFromAdapter(int index) {
        if (isCarousel()) {
            int newIndex = index;
            for (int i = 1; i < getChildCount(); i++) {
                if ((Integer) getChildAt(i).getTag(R.string.tag_item_index) == index) {
                    newIndex = i - 1;
                }
            }
            index = newIndex;
        }
        setSelectedIndex(index);
    }

    /**
     * On a repopulate, a position past the end is clamped to the last item first. A carousel gets
     * visibleItems + 2 children starting at position − 1, which is −1 when position is 0, so
     * getView must accept indices outside the item range; otherwise each item gets one child.
     */
    public void populateItems() {
        if (getChildCount() != 0) {
            if(adapter.getPosition() >= adapter.getCount()) {
                adapter.setPosition(adapter.getCount()-1);
            }
            removeAllViews();
            // forceLayout sets needsLayout, so the next onLayout positions the new children.
            forceLayout();
        }
        if (isCarousel()) {
            for (int i = -STEP; i < visibleItems + 1; i++) {
                int itemIndex = adapter.getPosition() + i;
                View view = adapter.getView(itemIndex, null, this);
                view.setTag(R.string.tag_item_index, itemIndex);
                applyZoom(view);
                applyColorFilter(view);
                addView(view);
            }
        } else {
            for (int i = 0; i < adapter.getCount(); i++) {
                View view = adapter.getView(i, null, this);
                view.setTag(R.string.tag_item_index, i);
                applyZoom(view);
                applyColorFilter(view);
                addView(view);
            }
        }
        layoutChildren();
    }

    /**
     * For zoom ≥ 1 each item rests at 1/zoom so the grow animation to zoom brings the selected one
     * back to natural size, e.g. zoom 1.25 gives 0.8 × 1.25 = 1. Smaller zoom values get no
     * counter-scale.
     */
    private void applyZoom(View v) {
        if (zoom >= 1) {
            v.setScaleX(1 / zoom);
            v.setScaleY(1 / zoom);
        }
        if (alpha != 0 && alpha != 1) {
            v.setAlpha(alpha);
        }
    }

    /**
     * Starts each image in the unselected, desaturated and darkened state; with the base
     * findImageView, which returns null, nothing is applied.
     */
    private void applyColorFilter(View v) {
        ImageView imageView = findImageView(v);
        if(imageView==null) return;
        ColorMatrix colorMatrix = buildColorMatrix(desaturatedValue, darkenedValue);
        imageView.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
    }

    private void startGlowAnimation(int index, boolean in) {
        final View view = getChildAt(index);
        Log.d("ANIM", "Apply glow animation on index " + index + " glow: " + in);
        ValueAnimator animator = createGlowAnimator(view, in);
        if(animator != null) animator.start();
    }

    /**
     * Animates the filter over 200 ms between the unselected levels and full color, upward when in
     * is true, downward otherwise. With the defaults 0.75 and 0.7, half way gives saturation 0.875
     * and darkness 0.85.
     */
    private ValueAnimator createGlowAnimator(View v, final boolean in) {
        final ImageView imageView = findImageView(v);
        if(imageView == null) return null;
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = in ? animation.getAnimatedFraction() : 1f - animation.getAnimatedFraction();
                float saturation = desaturatedValue + (1f - desaturatedValue) * value;
                float darkness = darkenedValue + (1f - darkenedValue) * value;
                ColorMatrix colorMatrix = buildColorMatrix(saturation, darkness);
                imageView.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
            }
        });
        return animator;
    }

    /**
     * The resting alpha from applyZoom is reset to 1 so the animation's alpha, which holds after
     * it ends through setFillAfter, is not multiplied by it.
     */
    private void startItemAnimation(int index, Animation animation) {
        if (animation == null) return;

        View view = getChildAt(index);
        view.setAlpha(1);
        view.startAnimation(animation);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The detector sees each gesture first and eats the events it handles; the rest go on to
        // FrameLayout and its children.
        if (swipeDetector != null) {
            if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN)
                swipeDetector.onDown(event.getX(), event.getY());
            if (swipeDetector.onTouch(this, event)) return true;
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void forceLayout() {
        needsLayout = true;
        super.forceLayout();
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        focused = gainFocus;
        if (gainFocus) {
            boolean hasPreferredSelection = ((keepLastSelected || keepCenterSelected) && preferredSelection >= 0);
            selectedIndex = isCarousel() ? (keepCenterSelected && hasPreferredSelection ? preferredSelection : STEP) : hasPreferredSelection ? preferredSelection : 0;
            updateSelection();
        } else {
            clearSelection();
            preferredSelection = selectedIndex;
            selectedIndex = -1;
        }
        keepLastSelected = false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (orientation == Orientation.Horizontal) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) return scrollBackward();
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) return scrollForward();
        } else {
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) return scrollBackward();
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) return scrollForward();
        }
        if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            if (itemClickListener != null) itemClickListener.onItemClick(getSelectedItem());
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if(needsLayout && getChildCount()>0) {
            needsLayout = false;
            layoutChildren();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getVirtualWidth(), getTotalHeight());
    }

    /**
     * Needs MarginLayoutParams on this view and, when horizontal, on its parent, since both are
     * cast. Orientation, spacing, visible count, zoom and alpha should be set first, as sizes and
     * children are built here. A horizontal carousel gets a left margin of minus one slot, hiding
     * the leading child; any stored selection is discarded.
     */
    public void setAdapter(ItemAdapter<T> adapter) {
        this.adapter = adapter;
        preferredSelection = -1;
        adapter.attachTo(this);
        ViewGroup.LayoutParams currentLayoutParams = getLayoutParams();
        MarginLayoutParams marginLayoutParams = (MarginLayoutParams)currentLayoutParams;
        if (orientation == Orientation.Horizontal) {
            if(isCarousel()) {
                marginLayoutParams.leftMargin = -(STEP * (getItemWidth() + getSpacing()));
            } else {
                marginLayoutParams.leftMargin = 0;
            }
            currentLayoutParams.width = (getItemWidth() + getSpacing()) * (getVisibleItems() + 2) - getSpacing();
            MarginLayoutParams parentLayoutParams = (MarginLayoutParams) ((View)getParent()).getLayoutParams();
            parentLayoutParams.width = getTotalWidth();
        } else {
            // Height of visibleItems + 2 slots, e.g. item height 80, spacing 10 and 3 visible give
            // 450; the top margin centers it within getTotalHeight.
            currentLayoutParams.height = (getItemHeight() + spacing) * (visibleItems + 2);
            marginLayoutParams.topMargin = (getTotalHeight() - currentLayoutParams.height) / 2;
        }
        removeAllViews();
        populateItems();
    }

    /**
     * Percentage, e.g. 60 gives 0.6; this int overload leaves View's own alpha untouched.
     */
    public void setAlpha(int alpha) {
        this.alpha = alpha / 100f;
    }

    /**
     * Combines a saturation matrix with a uniform RGB scale that leaves alpha alone; 1 for both
     * gives an identity filter, the level the glow reaches on a selected item.
     */
    private ColorMatrix buildColorMatrix(float saturation, float darkness) {
        ColorMatrix saturationMatrix = new ColorMatrix();
        saturationMatrix.setSaturation(saturation);
        ColorMatrix scaleMatrix = new ColorMatrix();
        scaleMatrix.setScale(darkness, darkness, darkness, 1f);
        ColorMatrix filterMatrix = new ColorMatrix();
        filterMatrix.setConcat(saturationMatrix, scaleMatrix);
        return filterMatrix;
    }

    public void setDarkenedValue(float darkenedValue) {
        this.darkenedValue = darkenedValue;
    }

    public void setDesaturatedValue(float desaturatedValue) {
        this.desaturatedValue = desaturatedValue;
    }

    public void setKeepCenterSelected(boolean selected) {
        this.keepCenterSelected = selected;
    }

    public void setKeepLastSelected(boolean keepLastSelected) {
        this.keepLastSelected = keepLastSelected;
    }

    public void setOnItemSelectedCallback(ResultCallback<T> callback) {
        this.onItemSelectedListener = callback;
    }

    public void setOnItemSelectedStartCallback(ResultCallback<T> callback) {
        onItemSelectedStartListener = callback;
    }

    public void setOnSlideItemClickedListener(SlideItemClickListener<T> listener) {
        this.itemClickListener = listener;
    }

    public void setOrientation(Orientation value) {
        this.orientation = value;
    }

    /**
     * Ignored in a carousel; clamps to the last item and sets keepLastSelected for the next focus
     * gain.
     */
    public void setPreferredSelection(int index) {
        if (isCarousel()) return;
        keepLastSelected = true;
        preferredSelection = index >= adapter.getCount() ? adapter.getCount() - 1 : index;
    }

    /**
     * Takes an adapter-style index; in a carousel it adds one for the hidden leading child.
     */
    public void setSelectedIndex(int index) {
        clearSelection();
        selectedIndex = isCarousel() ? index + 1 : index;
        updateSelection();
    }

    public void setSpacing(int value) {
        this.spacing = value;
    }

    public void setSupportsRotateBack(boolean supportsRotateBack) {
        this.supportsRotateBack = supportsRotateBack;
    }

    public void setSupportsRotateForward(boolean supportsRotateForward) {
        this.supportsRotateForward = supportsRotateForward;
    }

    public void setVisibleItems(int value) {
        this.visibleItems = value;
    }

    /**
     * Percentage, e.g. 120 gives 1.2.
     */
    public void setZoom(int value) {
        this.zoom = value / 100f;
    }

    /**
     * The base returns null, which makes the color filter and glow do nothing.
     */
    protected ImageView findImageView(View v) {
        return null;
    }
}
