/*
 * Fills a preview row, inflated unattached from the primary home tile layout, with a title, main
 * icon, body text and secondary icon. setPreview writes the two views held here and passes the
 * title and icon on to the base class's applyPreview. clearPreview blanks the same views in the
 * same way.
 */
package dralalio.launcher.widget

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import common.BaseWidgetPreview
import common.PreviewCallbacks

import dralalio.launcher.R
import dralalio.launcher.core.AppContainer

class HomeTileWidgetPreview(
    container: AppContainer,
    callbacks: PreviewCallbacks,
    parent: ViewGroup
) : BaseWidgetPreview(
        container,
        callbacks,
        LayoutInflater.from(parent.context).inflate(
                R.layout.home_tile_widget_preview_primary,
                parent,
                false),
        false) {

    private val secondaryIconImageView = rootView.findViewById<ImageView>(R.id.secondary_icon_image_view)
    private val contentTextView = rootView.findViewById<TextView>(R.id.content_text_view)

    fun clearPreview() {
        secondaryIconImageView.setImageDrawable(null)
        contentTextView.text = ""
        // The base title and icon are reset as well, so a cleared row shows nothing left over from
        // the last preview.
        super.applyPreview("", null)
    }

    fun setPreview(
        title: CharSequence,
        text: CharSequence,
        icon: Drawable?,
        secondaryIcon: Drawable?
    ) {
        secondaryIconImageView.setImageDrawable(secondaryIcon)
        contentTextView.text = text
        super.applyPreview(title, icon)
    }
}
