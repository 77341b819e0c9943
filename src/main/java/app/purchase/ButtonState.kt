package app.purchase

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes

/** A badge icon on a button, tinted to the wallpaper. */
class Badge(context: Context, @DrawableRes iconRes: Int) {
    val drawable: Drawable = context.getDrawable(iconRes)!!.mutate()

    fun setColor(color: Int) = drawable.setTint(color)
}

/** A screen's state; what its action button shows. */
abstract class ButtonState {
    open val icon: IconSpec? = null
    open val label: CharSequence = ""
    open val badge: Badge? = null
    open val visible: Boolean = true
    open val enabled: Boolean = true
}
