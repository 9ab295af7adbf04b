package android.support.chromeos.view;

import androidx.annotation.IntDef;
import android.view.View;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Adapts a local OnHitListener to the shared-library window interaction controller for a view.
 */
public class WindowInteractionController {
  /** Hit types. */
  public static final int HIT_TYPE_NONE = 0;
  public static final int HIT_TYPE_MOVE = 1;
  /**
   * Resize from a corner, changing both dimensions.
   */
  public static final int HIT_TYPE_RESIZE_DIAGONAL = 2;
  // Resize the horizontal edge of the window horizontally.
  public static final int HIT_TYPE_RESIZE_HORIZONTAL = 3;
  // Resize the vertical edge of the window vertically.
  public static final int HIT_TYPE_RESIZE_VERTICAL = 4;

  /**
   * Hit types used for informing which of the caption, resizable border, or client area has been
   * hit - this can be used as part of the callback from the {@link OnHitListener}
   */
  @IntDef({WindowInteractionController.HIT_TYPE_MOVE,
           WindowInteractionController.HIT_TYPE_NONE,
           WindowInteractionController.HIT_TYPE_RESIZE_DIAGONAL,
           WindowInteractionController.HIT_TYPE_RESIZE_HORIZONTAL,
           WindowInteractionController.HIT_TYPE_RESIZE_VERTICAL})
  @Retention(RetentionPolicy.SOURCE)
  public @interface HitType { }

  /** Interface definition for a callback that classifies a hit location in the view. */
  public interface OnHitListener {
    /**
     * Called when X,Y location is hit - for example via a touch or mouse click.
     * @param x The X location that was hit.
     * @param y The Y location that was hit.
     * @return A HIT_TYPE_XXX value depending on the type of location that was hit.
     */
    @HitType
    int onHit(final int x, final int y);
  }

  /**
   * The created controller is not stored in any field. It needs the shared library classes, and no
   * presence check is done here.
   */
  public WindowInteractionController(final View view, final OnHitListener onHitListener) {
    // The shared-library controller does the work; this only adapts the listener.
    new com.google.android.chromeos.view.WindowInteractionController(
        view, new com.google.android.chromeos.view.WindowInteractionController.OnHitListener() {
          @Override
          public int onHit(final int x, final int y) {
            // Forwards the coordinates as received and returns the listener's HIT_TYPE value
            // unchanged, so the listener must return one of the values above.
            return onHitListener.onHit(x, y);
          }
        });
  }
}
