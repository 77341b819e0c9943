package common

import android.content.ComponentName
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.purchase.ShortcutFactory
import dralalio.launcher.R
import dralalio.launcher.core.AppContainer

/** Who a widget preview reports to. */
interface PreviewCallbacks

/** A preview of a home tile: its title and main icon; subclasses fill the rest of [rootView]. */
open class BaseWidgetPreview(
    protected val container: AppContainer,
    protected val callbacks: PreviewCallbacks,
    val rootView: View,
    val selected: Boolean
) {
    private val titleView = rootView.findViewById<TextView>(R.id.title)
    private val iconView = rootView.findViewById<ImageView>(R.id.icon)

    fun applyPreview(title: CharSequence, icon: Drawable?) {
        titleView.text = title
        iconView.setImageDrawable(icon)
    }
}

/** A widget's sizing keys: its app key and its provider. */
class WidgetSizeHelper(val model: ShortcutFactory, val key: ComponentName)
