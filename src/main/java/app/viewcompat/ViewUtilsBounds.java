/*
 * Sets view bounds through the view's own setLeftTopRightBottom. After the first
 * NoSuchMethodError, a static flag stops further attempts, and later calls do nothing.
 */
package app.viewcompat;

import android.view.View;

/**
 * Adds support for setting View bounds.
 */
abstract class ViewUtilsBounds extends ViewUtilsMatrix {
  /**
   * Static, so one failure disables bounds setting for every instance. Once false it never resets.
   */
  private static boolean boundsSupported = true;

  abstract static class BoundsApi {
    static void setLeftTopRightBottom(
        View view, int left, int top, int right, int bottom) {
      view.setLeftTopRightBottom(left, top, right, bottom);
    }
  }

  @Override
  public void setLeftTopRightBottom(View view, int left, int top, int right, int bottom) {
    if (boundsSupported) {
      try {
        BoundsApi.setLeftTopRightBottom(view, left, top, right, bottom);
      } catch (NoSuchMethodError e) {
        boundsSupported = false;
      }
    }
  }
}
