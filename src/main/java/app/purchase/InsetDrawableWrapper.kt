/*
 * Draws a wrapped drawable shrunk inside its bounds by an equal margin on every side, sized from
 * insetFraction. It reports that margin as extra padding so layout accounts for it.
 */
package app.purchase

import android.annotation.SuppressLint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable
import androidx.appcompat.graphics.drawable.DrawableWrapperCompat

@SuppressLint("RestrictedApi")
class InsetDrawableWrapper(drawable: Drawable?, private val insetFraction: Float) :
    DrawableWrapperCompat(drawable) {
    private val scratchRect: Rect

    private var inset = 0

    init {
        scratchRect = Rect()
    }

    override fun getOpacity(): Int {
        var result: Int = super.getOpacity()
        // Shrinking leaves uncovered edges, so an opaque child is reported as translucent.
        if (result == PixelFormat.OPAQUE) {
            result = PixelFormat.TRANSLUCENT
        }

        return result
    }

    override fun getPadding(padding: Rect): Boolean {
        super.getPadding(padding)
        padding.left += inset
        padding.top += inset
        padding.right += inset
        padding.bottom += inset

        return true
    }

    override fun onBoundsChange(bounds: Rect?) {
        super.onBoundsChange(bounds)
        if (bounds == null) return
        // The margin comes from width alone; e.g. insetFraction 0.8 and width 100 pass (0.2 / 2) *
        // 100 = 10 to PixelUtils.toPixels. The child then gets the bounds shrunk on all four
        // sides, replacing the full bounds set just above.
        inset = PixelUtils.toPixels((((1 - insetFraction) / 2) * bounds.width()))
        val rect: Rect = scratchRect
        rect.set(bounds)
        rect.left += inset
        rect.top += inset
        rect.right -= inset
        rect.bottom -= inset
        super.onBoundsChange(rect)
    }
}
