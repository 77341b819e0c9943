/*
 * Shared view styling helpers: tinting drawables, backgrounds and images, setting strokes and
 * heights, and toggling light system bar flags. A cached right-to-left flag is kept in the object
 * and is only refreshed when updateLayoutDirection is called. Several methods choose between a
 * newer API and a fallback by checking DeviceFlags before touching the view.
 */
package dralalio.launcher.util

import android.app.Activity
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.ImageView
import androidx.core.widget.ImageViewCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.ViewCompat

object ViewStyler {

    /**
     * False until updateLayoutDirection runs; readers see the last configuration passed in.
     */
    var isRtl: Boolean = false
        private set

    /**
     * Callers must keep using the returned drawable, not the argument.
     */
    fun mutateDrawable(drawable: Drawable): Drawable = DrawableCompat.wrap(drawable)

    fun tintDrawable(drawable: Drawable, color: Int): Drawable {
        val mutated = mutateDrawable(drawable)
        with(mutated) {
            // Clears any existing tint list before applying the single color.
            setTintList(null)
            setTint(color)
        }
        return mutated
    }

    fun tintDrawableOrNull(drawable: Drawable?, color: Int): Drawable? = drawable?.let { tintDrawable(it, color) }

    fun updateLayoutDirection(resources: Resources) {
        // Must be called again after a configuration change for isRtl to follow it.
        isRtl = resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL
    }

    /**
     * Throws ClassCastException unless the background is a GradientDrawable; width is the stroke
     * width in pixels.
     */
    fun setStroke(view: View, width: Int, color: Int) {
        (view.background as GradientDrawable).setStroke(width, color)
    }

    fun setTint(color: Int, view: View) {
        // Sets a tint list holding one color for every state.
        ViewCompat.setBackgroundTintList(view, ColorStateList.valueOf(color))
    }

    fun setLightStatusBar(enable: Boolean, activity: Activity) {
        val decorView = activity.window.decorView
        var systemUiVisibility = decorView.systemUiVisibility
        // Enable ORs in the light status bar bit; disable ANDs with its inverse, clearing only
        // that bit and keeping all other flags.
        systemUiVisibility = if (enable) systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR else systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        // The navigation bar bit changes only where DeviceFlags allows it; otherwise the value
        // passes through unchanged.
        systemUiVisibility = if (DeviceFlags.supportsLightNavigationBar) {
            if (enable) systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR else systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR.inv()
        } else systemUiVisibility
        decorView.systemUiVisibility = systemUiVisibility
    }

    fun setBackgroundTint(colorInt: Int, view: View) {
        // The fallback multiplies the color into the existing background drawable, so the view
        // needs a background there.
        if (DeviceFlags.supportsBackgroundTint) {
            view.backgroundTintList = ColorStateList.valueOf(colorInt)
        } else view.background.setColorFilter(colorInt, PorterDuff.Mode.MULTIPLY)
    }

    fun setImageTint(view: ImageView, color: Int) {
        ImageViewCompat.setImageTintList(view, ColorStateList.valueOf(color))
    }

    fun setHeight(view: View, height: Int) {
        val layoutParams = view.layoutParams
        // Reassigning layoutParams makes the view request a new layout with the height.
        layoutParams.height = height
        view.layoutParams = layoutParams
    }

}
