package app.viewcompat;

import android.graphics.Matrix;
import android.util.Log;
import android.view.View;

import java.lang.reflect.Field;

/**
 * Base view helpers which fall back to reflection on view properties where no public API is
 * available.
 */
abstract class ViewUtilsBase {
  private static final String TAG = "ViewUtilsApi19";
  /**
   * Shared by all instances. After one NoSuchMethodError the transition-alpha path is never tried
   * again.
   */
  private static boolean alphaSupported = true;

  abstract static class AlphaApi {
    static float getTransitionAlpha(View view) {
      return view.getTransitionAlpha();
    }

    static void setTransitionAlpha(View view, float alpha) {
      view.setTransitionAlpha(alpha);
    }
  }

  /**
   * Looked up once. It stays null if the field does not exist, and then setVisibility does
   * nothing.
   */
  private static Field viewFlagsField;
  private static boolean viewFlagsFieldFetched;

  public void onStartTransition(View view) {}

  public void onEndTransition(View view) {}

  public float getAlpha(View view) {
    // Prefer the transition alpha, which can differ from the view's current alpha while a
    // transition runs.
    if (alphaSupported) {
      try {
        return AlphaApi.getTransitionAlpha(view);
      } catch (NoSuchMethodError e) {
        alphaSupported = false;
      }
    }
    // If transitionAlpha is unavailable, fall back to normal alpha
    return view.getAlpha();
  }

  public void setAlpha(View view, float alpha) {
    if (alphaSupported) {
      try {
        AlphaApi.setTransitionAlpha(view, alpha);
        return;
      } catch (NoSuchMethodError e) {
        alphaSupported = false;
      }
    }
    // If transitionAlpha is unavailable, fall back to normal alpha
    view.setAlpha(alpha);
  }

  public void setVisibility(View view, int visibility) {
    if (!viewFlagsFieldFetched) {
      try {
        viewFlagsField = View.class.getDeclaredField("mViewFlags");
        viewFlagsField.setAccessible(true);
      } catch (NoSuchFieldException e) {
        Log.i(TAG, "fetchViewFlagsField: ");
      }
      viewFlagsFieldFetched = true;
    }

    if (viewFlagsField != null) {
      try {
        int oldFlags = viewFlagsField.getInt(view);
        // 0x0C covers VISIBLE (0), INVISIBLE (4) and GONE (8). Those bits are cleared before the
        // new value is ORed in, and the field is written directly rather than through
        // View.setVisibility.
        int newFlags = (oldFlags & ~0x0000000C) | visibility;
        viewFlagsField.setInt(view, newFlags);
      } catch (IllegalAccessException e) {
        // ignore, the view just won't be INVISIBLE
      }
    }
  }

  public abstract void setLeftTopRightBottom(View view, int left, int top, int right, int bottom);

  public abstract void transformMatrixToGlobal(View view, Matrix matrix);

  public abstract void transformMatrixToLocal(View view, Matrix matrix);
}
