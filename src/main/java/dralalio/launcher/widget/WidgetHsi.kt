package dralalio.launcher.widget

import android.appwidget.AppWidgetManager
import android.view.ViewGroup
import android.widget.FrameLayout
import app.purchase.HomeHsi
import app.purchase.HsiCategory
import app.purchase.ItemTouchInfo
import app.purchase.StaticViewHolder
import app.purchase.TileAdapter
import dralalio.launcher.core.AppContainer

/**
 * The home widget's entry: the widget host's view of it, below the clock or, swapped, above it,
 * filling the height [offset] from the home layout's offset down.
 */
class WidgetHsi(app: AppContainer, private val widget: WidgetItem, private val offset: Int) :
    ItemTouchInfo(app, 18, -18L), HomeHsi {
    fun getWidget() = widget

    override fun getCategory() = HsiCategory.CLOCK

    override fun getOrder() = 1

    override fun createViewHolder(parent: ViewGroup): TileAdapter.ItemViewHolder = StaticViewHolder(FrameLayout(parent.context))

    override fun bindHolder(holder: TileAdapter.ItemViewHolder) {
        val frame = holder.itemView as FrameLayout
        frame.minimumHeight = maxOf(offset, widget.getHeight())
        // The home layout's offset: the space left above the widget.
        frame.setPadding(0, container.homeLayout.getOffset(), 0, 0)
        frame.removeAllViews()
        val info = AppWidgetManager.getInstance(getContext()).getAppWidgetInfo(widget.widgetId)
        frame.addView(container.homeHost.createView(getContext(), widget.widgetId, info))
        // A long press offers the widget's removal.
        frame.setOnLongClickListener { widget.handleDropAdd(container); true }
    }
}
