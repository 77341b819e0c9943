/*
 * Declares the operations a view helper offers for its background and tints: the background
 * drawable and resource, tint lists and modes, elevation, alpha, bounds, padding, radius and
 * clipping, and the border, outline, icon and image tints. Every member is abstract and
 * package-private, and the class holds no state. A concrete subclass in this package must supply
 * each method, and callers reach them only through such an instance.
 */
package app.purchase;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

abstract class BackgroundTintDelegate {
   abstract void invalidateBackgroundTint();

   abstract boolean isBackgroundTintApplied();

   abstract void resetBackgroundTint();

   abstract void updateBackgroundDrawable();

   abstract void applySupportBackgroundTint();

   abstract ColorStateList getSupportBackgroundTintList();

   /**
    * BackgroundStateHolder is not imported, so it is declared in this package; every other type
    * used here comes from the Android framework.
    */
   abstract BackgroundStateHolder getBackgroundState();

   abstract PorterDuff.Mode getSupportBackgroundTintMode();

   abstract void setBackgroundDrawable(Drawable background);

   abstract void setBackgroundResource(int resId);

   abstract void setSupportBackgroundTintList(ColorStateList tint);

   abstract void setSupportBackgroundTintMode(PorterDuff.Mode tintMode);

   abstract float getBackgroundElevation();

   abstract int getBackgroundColor();

   abstract Drawable getBackgroundDrawable();

   abstract int getBackgroundResId();

   abstract boolean hasBackgroundTint();

   abstract void setBackgroundAlpha(float alpha);

   abstract void setBackgroundBounds(int paddingLeft, int paddingTop);

   abstract Rect getBackgroundPadding();

   abstract float getBackgroundRadius();

   abstract void setBackgroundElevation(float elevation);

   abstract void setBackgroundTintEnabled(boolean enabled);

   abstract void setBackgroundClipping(boolean clipToOutline);

   abstract ColorStateList getBorderTintList();

   abstract ColorStateList getOutlineTintList();

   abstract ColorStateList getIconTintList();

   abstract void setBorderTintList(ColorStateList list);

   abstract void setOutlineTintList(ColorStateList list);

   abstract void setIconTintList(ColorStateList list);

   /**
    * Has the same name as the View method, but here it is only an abstract member that a subclass
    * must implement.
    */
   abstract void jumpDrawablesToCurrentState();

   abstract void setSupportImageTintList(ColorStateList list);

   abstract ColorStateList getSupportImageTintList();
}
