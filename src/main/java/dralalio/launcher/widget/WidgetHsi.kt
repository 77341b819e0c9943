package dralalio.launcher.widget

import android.view.ViewGroup
import app.purchase.HomeHsi
import app.purchase.HsiCategory
import app.purchase.ItemTouchInfo
import app.purchase.StaticViewHolder
import app.purchase.TileAdapter
import dralalio.launcher.R
import dralalio.launcher.core.AppContainer

/**
 * The home widget's entry: below the clock, or above it when swapped (then as high as [offset]).
 */
class WidgetHsi(app: AppContainer, private val widget: WidgetItem, private val offset: Int) :
    ItemTouchInfo(app, 18, -18L), HomeHsi {
    fun getWidget() = widget

    override fun getCategory() = HsiCategory.CLOCK

    override fun getOrder() = 1

    override fun createViewHolder(parent: ViewGroup): TileAdapter.ItemViewHolder =
        StaticViewHolder(inflate(parent, R.layout.list_item_text))

    override fun bindHolder(holder: TileAdapter.ItemViewHolder) {
        holder.itemView.minimumHeight = maxOf(offset, widget.getHeight())
        holder.titleView?.text = widget.displayTitle
    }
}
