package util

import android.graphics.Rect
import android.view.View
import android.view.WindowInsets
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetBehavior.BottomSheetCallback
import com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_HIDDEN

object SheetUtils {

    /** Hides the sheet and runs [action] once it is hidden (at once if it already is). */
    fun runWhenHidden(behavior: BottomSheetBehavior<View>, action: () -> Unit) {
        if (behavior.state == STATE_HIDDEN) return action()
        behavior.addBottomSheetCallback(object : BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                if (newState != STATE_HIDDEN) return
                behavior.removeBottomSheetCallback(this)
                action()
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {}
        })
        behavior.state = STATE_HIDDEN
    }

    /**
     * Calls [listener] on each insets pass with the view's padding from before the first pass and
     * the display cutout's insets.
     */
    fun applyInsetsListener(view: View, listener: (View, WindowInsets, Rect, Rect) -> Unit) {
        val initialPadding = Rect(view.paddingLeft, view.paddingTop, view.paddingRight, view.paddingBottom)
        view.setOnApplyWindowInsetsListener { v, insets ->
            val cutout = insets.displayCutout
            val cutoutRect = if (cutout == null) Rect() else
                Rect(cutout.safeInsetLeft, cutout.safeInsetTop, cutout.safeInsetRight, cutout.safeInsetBottom)
            listener(v, insets, initialPadding, cutoutRect)
            insets
        }
        view.requestApplyInsets()
    }
}
