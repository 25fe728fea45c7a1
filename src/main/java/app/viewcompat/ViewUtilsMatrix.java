/*
 * Forwards conversions between a view's local and global coordinate spaces to the View methods of
 * the same name. Each direction keeps its own static flag, cleared on the first NoSuchMethodError.
 * After that, the conversion leaves the matrix unchanged.
 */
package app.viewcompat;

import android.graphics.Matrix;
import android.view.View;

/**
 * Adds transforming matrices to and from the global coordinate space.
 */
abstract class ViewUtilsMatrix extends ViewUtilsBase {
  private static boolean matrixLocalSupported = true;

  abstract static class MatrixApi {
    static void transformMatrixToGlobal(View view, Matrix matrix) {
      view.transformMatrixToGlobal(matrix);
    }

    static void transformMatrixToLocal(View view, Matrix matrix) {
      view.transformMatrixToLocal(matrix);
    }
  }

  /**
   * Independent of matrixLocalSupported, so a failure in one direction does not disable the other.
   */
  private static boolean matrixGlobalSupported = true;

  @Override
  public void transformMatrixToGlobal(View view, Matrix matrix) {
    if (matrixGlobalSupported) {
      try {
        MatrixApi.transformMatrixToGlobal(view, matrix);
      } catch (NoSuchMethodError e) {
        matrixGlobalSupported = false;
      }
    }
  }

  @Override
  public void transformMatrixToLocal(View view, Matrix matrix) {
    if (matrixLocalSupported) {
      try {
        MatrixApi.transformMatrixToLocal(view, matrix);
      } catch (NoSuchMethodError e) {
        matrixLocalSupported = false;
      }
    }
  }
}
