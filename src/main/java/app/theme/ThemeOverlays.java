package app.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import annotation.b1;
import annotation.f_2;
import annotation.m0_2;
import annotation.o0_2;

import com.google.android.material.R;

/** Wraps a {@link Context} with the theme overlay given by the
 * {@link com.google.android.material.R.attr#materialThemeOverlay} attribute. */
public class ThemeOverlays {

    /**
     * readThemeResId reads these by position: index 0 is android:theme and index 1 is the library
     * theme attribute.
     */
    private static final int[] themeAttrs = {android.R.attr.theme, R.attr.theme};
    private static final int[] overlayAttrs = {R.attr.materialThemeOverlay};

    /** Attempts to get the base theme resource id from a {@link Context}. This is done by looking
     * for either an 'android:theme' or a 'theme' attribute; the 'android:theme' one wins when set. */
    @b1
    private static int readThemeResId(@m0_2 Context context, AttributeSet attrs) {
        TypedArray themeArray = context.obtainStyledAttributes(attrs, themeAttrs);
        int themeIdAttr = themeArray.getResourceId(0, 0);
        int parentThemeIdAttr = themeArray.getResourceId(1, 0);
        // Recycle only after both ids have been read, because the array must not be touched
        // afterwards.
        themeArray.recycle();
        // A resource id of 0 means unset, so 0 is returned when neither attribute is present.
        return (themeIdAttr == 0) ? parentThemeIdAttr : themeIdAttr;
    }

    /** Attempts to get the overlay theme resource id from a {@link Context}. This is done by
     * looking for the materialThemeOverlay attribute. */
    @b1
    private static int readOverlayResId(
            @m0_2 Context context,
            @o0_2 AttributeSet attrs,
            @f_2 int defStyleAttr,
            @b1 int defStyleRes) {
        // Passing defStyleAttr and defStyleRes lets the overlay come from the widget's default
        // style, not only from attrs.
        TypedArray overlayThemeArray =
                context.obtainStyledAttributes(attrs, overlayAttrs, defStyleAttr, defStyleRes);
        int overlayThemeResId = overlayThemeArray.getResourceId(0, 0);
        overlayThemeArray.recycle();
        return overlayThemeResId;
    }

    /** Create a themed context that is wrapped with a theme overlay from the {@link
     * com.google.android.material.R.attr#materialThemeOverlay} theme attribute. */
    @m0_2
    public static Context wrapWithOverlay(
            @m0_2 Context context,
            @o0_2 AttributeSet attrs,
            @f_2 int defStyleAttr,
            @b1 int defStyleRes) {
        // A result of 0 means neither the attributes nor the default style set an overlay.
        int overlayThemeResId = readOverlayResId(context, attrs, defStyleAttr, defStyleRes);
        // Comparing against the wrapper's theme id keeps the same overlay from stacking again when
        // a view is inflated from an already wrapped context.
        boolean isSameOverlay =
                context instanceof ContextThemeWrapper
                        && ((ContextThemeWrapper) context).getThemeResId() == overlayThemeResId;

        if (overlayThemeResId == 0 || isSameOverlay) {
            // There is no overlay or the context already has one applied.
            return context;
        }

        // The overlay wraps the original context, so its values sit on top of that context's
        // theme.
        Context themedContext = new ContextThemeWrapper(context, overlayThemeResId);
        int themeResId = readThemeResId(context, attrs);

        // Re-apply the view's own theme on top of the overlay.
        if (themeResId != 0) {
            // Passing force=true lets the view's own theme override overlay values. Without it the
            // overlay would win for attributes both define.
            themedContext.getTheme().applyStyle(themeResId, true);
        }

        return themedContext;
    }

    private ThemeOverlays() {
        // Prevents instantiation.
    }
}
