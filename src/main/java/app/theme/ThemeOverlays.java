package app.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import android.view.ContextThemeWrapper;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;

import lorrevel.megatv.R;

/** Wraps a {@link Context} with the theme overlay given by the
 * {@link R.attr#materialThemeOverlay} attribute. */
public class ThemeOverlays {

    /**
     * readThemeResId reads these by position: index 0 is android:theme and index 1 is the library
     * theme attribute.
     */
    private static final int[] themeAttrs = {android.R.attr.theme, R.attr.theme};
    private static final int[] overlayAttrs = {R.attr.materialThemeOverlay};

    /** Attempts to get the base theme resource id from a {@link Context}. This is done by looking
     * for either an 'android:theme' or a 'theme' attribute; the 'android:theme' one wins when set. */
    @StyleRes
    private static int readThemeResId(@NonNull Context context, AttributeSet attrs) {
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
    @StyleRes
    private static int readOverlayResId(
            @NonNull Context context,
            @Nullable AttributeSet attrs,
            @AttrRes int defStyleAttr,
            @StyleRes int defStyleRes) {
        // Passing defStyleAttr and defStyleRes lets the overlay come from the widget's default
        // style, not only from attrs.
        TypedArray overlayThemeArray =
                context.obtainStyledAttributes(attrs, overlayAttrs, defStyleAttr, defStyleRes);
        int overlayThemeResId = overlayThemeArray.getResourceId(0, 0);
        overlayThemeArray.recycle();
        return overlayThemeResId;
    }

    /** Create a themed context that is wrapped with a theme overlay from the {@link
     * R.attr#materialThemeOverlay} theme attribute. */
    @NonNull
    public static Context wrapWithOverlay(
            @NonNull Context context,
            @Nullable AttributeSet attrs,
            @AttrRes int defStyleAttr,
            @StyleRes int defStyleRes) {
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
