package app.viewcompat;

import android.os.Build;
import android.view.View;

/**
 * Adds support for setting the transition visibility of a View.
 */
class ViewUtilsVisibility extends ViewUtilsBounds {
  private static boolean visibilitySupported = true;

  abstract static class VisibilityApi {
    static void setTransitionVisibility(View view, int visibility) {
      view.setTransitionVisibility(visibility);
    }
  }

  @Override
  public void setVisibility(View view, int visibility) {
    // API 28 uses the reflective flag update instead of setTransitionVisibility
    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
      super.setVisibility(view, visibility);
    } else if (visibilitySupported) {
      try {
        VisibilityApi.setTransitionVisibility(view, visibility);
      } catch (NoSuchMethodError e) {
        visibilitySupported = false;
      }
    }
  }
}
