/*
 * Colour helpers: a resource colour lookup, and a two-layer drawable with a tinted icon over a
 * filled oval. A null icon becomes a transparent layer, so the badge still shows.
 */
package common

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import androidx.core.content.ContextCompat

object ColorUtils {
    fun getColor(context: Context, id: Int): Int = ContextCompat.getColor(context, id)
}

/** An icon in [iconColor] on a round [backgroundColor] badge that shows 6 dp around it. */
class TintedIconDrawable(context: Context, icon: Drawable?, iconColor: Int, backgroundColor: Int) : LayerDrawable(arrayOf(
    ShapeDrawable(OvalShape()).apply { paint.color = backgroundColor },
    icon?.mutate()?.apply { setTint(iconColor) } ?: ColorDrawable(Color.TRANSPARENT))) {
    init {
        // 6 dp in pixels, for example 18 px at density 3. Layer 1 is the icon, inset on every
        // side.
        val inset = (6 * context.resources.displayMetrics.density).toInt()
        setLayerInset(1, inset, inset, inset, inset)
    }
}
