/*
 * Forwards matrix transforms between a view's local and global coordinates to the View methods of
 * the same names. It catches NoSuchMethodError on platforms that lack those methods.
 */
package app.purchase;

import android.annotation.SuppressLint;
import android.graphics.Matrix;
import android.view.View;

class ViewMatrixHelper extends ViewMatrixAccessor {
   // Cleared once the platform method turns out to be missing, so it is not tried again.
   private static boolean globalTransformAvailable = true;
   private static boolean localTransformAvailable = true;

   @Override
   @SuppressLint({"NewApi"})
   public void transformToGlobal(View view, Matrix outMatrix) {
      // The flags are static, so after one failure every instance skips the call and leaves
      // outMatrix exactly as it was passed in.
      if (globalTransformAvailable) {
         try {
            view.transformMatrixToGlobal(outMatrix);
         } catch (NoSuchMethodError e) {
            globalTransformAvailable = false;
         }
      }

   }

   @Override
   @SuppressLint({"NewApi"})
   public void transformToLocal(View view, Matrix outMatrix) {
      if (localTransformAvailable) {
         try {
            view.transformMatrixToLocal(outMatrix);
         } catch (NoSuchMethodError e) {
            localTransformAvailable = false;
         }
      }

   }
}
