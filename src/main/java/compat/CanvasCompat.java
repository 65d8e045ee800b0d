package compat;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

/**
 * Helper methods for {@link Canvas}.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class CanvasCompat {

  /**
   * Compatibility for {@link Canvas#saveLayerAlpha(float, float, float, float, int)}.
   *
   * @param canvas The canvas to save the layer of
   * @param left The left coordinate of the layer
   * @param top The top coordinate of the layer
   * @param right The right coordinate of the layer
   * @param bottom The bottom coordinate of the layer
   * @param alpha The alpha to apply to the layer
   * @return value returned by the underlying {@link Canvas#saveLayerAlpha(float, float, float, float, int)} method.
   *
   * @see Canvas#saveLayerAlpha(float, float, float, float, int)
   */
  public static int saveLayerAlpha(@NonNull Canvas canvas, float left, float top, float right,
      float bottom, int alpha) {
    // The flagless overload is used only above SDK 21. Level 21 and lower pass ALL_SAVE_FLAG
    // explicitly so the whole canvas state is saved.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
      return canvas.saveLayerAlpha(left, top, right, bottom, alpha);
    } else {
      //noinspection deprecation
      return canvas.saveLayerAlpha(left, top, right, bottom, alpha, Canvas.ALL_SAVE_FLAG);
    }
  }

  /**
   * Compatibility for {@link Canvas#saveLayerAlpha(RectF, int)}.
   *
   * @param canvas The canvas to save the layer of
   * @param bounds The bounds of the layer to save
   * @param alpha The alpha to use in the layer
   * @return value returned by the underlying {@link Canvas#saveLayerAlpha(RectF, int)} method.
   *
   * @see Canvas#saveLayerAlpha(RectF, int)
   */
  public static int saveLayerAlphaRect(@NonNull Canvas canvas, @Nullable RectF bounds, int alpha) {
    // The same SDK split as saveLayerAlpha applies here. The nullable bounds reach either overload
    // unchanged, with no null check.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
      return canvas.saveLayerAlpha(bounds, alpha);
    } else {
      //noinspection deprecation
      return canvas.saveLayerAlpha(bounds, alpha, Canvas.ALL_SAVE_FLAG);
    }
  }

  // This is a helper class.
  private CanvasCompat() {}
}
