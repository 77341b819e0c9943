package app.purchase

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.core.AppContainer
import dralalio.launcher.scrollbar.ScrollState

/**
 * The main list's adapter: the rows of the screen shown, each creating and binding its own view.
 * It also answers the drag and swipe callback for the rows.
 */
class ItemViewHolders(private val app: AppContainer) :
    RecyclerView.Adapter<TileAdapter.ItemViewHolder>(), ItemSelectionListener {

    var items: List<ItemTouchInfo> = emptyList()
        private set

    /** Without [reset] the caller sends the change notices itself. */
    fun setItems(items: List<ItemTouchInfo>, reset: Boolean) {
        this.items = items
        if (reset) notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun getItemViewType(position: Int) = items[position].viewType

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        items.first { it.viewType == viewType }.createViewHolder(parent)

    override fun onBindViewHolder(holder: TileAdapter.ItemViewHolder, position: Int) =
        items[position].bindViewHolder(holder)

    fun notifyItemChangedPartially(position: Int, part: Int) = notifyItemChanged(position, part)

    fun handleDrop(from: Int, to: Int) = notifyItemMoved(from, to)

    private val controller get() = app.pageListController

    override fun getTouchInfo(holder: TileAdapter.ItemViewHolder) = items.getOrNull(holder.bindingAdapterPosition)

    override fun onMove(from: Int, to: Int) = controller.canMoveItem(from, to) && controller.state.onItemMoved(from, to)

    /** A drag ended: the screen's new order is applied. */
    override fun onClear(holder: RecyclerView.ViewHolder) {
        (controller.state as? ListScreen)?.notifyChanged()
    }

    override fun isDraggable(item: ItemTouchInfo) = controller.canDrag(item) && controller.isDragEnabled() && app.dragController.isEnabled()

    override fun onSwiped(holder: TileAdapter.ItemViewHolder, direction: Int) {
        val position = holder.bindingAdapterPosition
        val row = items.getOrNull(position) ?: return
        row.onSwipe(direction)
        // A row that stays is slid back in.
        if (items.getOrNull(position) === row) notifyItemChanged(position)
    }

    override fun setChecked(holder: TileAdapter.ItemViewHolder, check: Boolean) {
        getTouchInfo(holder)?.setChecked(holder.itemView, check)
    }

    override fun onSelected(holder: TileAdapter.ItemViewHolder) {
    }

    override fun onDeselected(holder: TileAdapter.ItemViewHolder) {
        getTouchInfo(holder)?.setChecked(holder.itemView, false)
        notifyItemChanged(holder.bindingAdapterPosition)
    }
}

typealias ItemDragCallback = SwipeCallback

typealias ItemListener = ItemSelectionListener

/** The callback's questions and notices about the rows. */
interface BaseSelectionListener {
    fun onMove(from: Int, to: Int): Boolean

    fun onClear(holder: RecyclerView.ViewHolder)

    fun onSwiped(holder: TileAdapter.ItemViewHolder, direction: Int)

    fun getTouchInfo(holder: TileAdapter.ItemViewHolder): ItemTouchInfo?

    /** Whether the row may be dragged. */
    fun isDraggable(item: ItemTouchInfo): Boolean
}

/** A row of one item. */
interface FlexibleListItem {
    val model: AppItem
    val scrollState: ScrollState
    val itemData: ShortcutFactory get() = model.itemData
}

interface Draggable {
    fun isDraggable(): Boolean
}

interface Dismissible {
    fun getAppItem(): AppItem?

    fun onDismiss()
}

/** A home entry of an item: the list's enter key opens the first one. */
interface InfoHsiInterface {
    val provider: LauncherItem
}

object ClickableItem {
    interface ClickableHolder {
        fun getClickListener(): (View) -> Unit
    }
}
