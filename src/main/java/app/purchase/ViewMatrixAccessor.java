package app.purchase;

import android.graphics.Matrix;
import android.view.View;

/**
 * Maps a matrix between a view's own coordinates and the window's.
 */
abstract class ViewMatrixAccessor {
   public abstract void transformToGlobal(View view, Matrix outMatrix);

   public abstract void transformToLocal(View view, Matrix outMatrix);
}
