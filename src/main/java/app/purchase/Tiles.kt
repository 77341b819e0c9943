package app.purchase

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.core.AppContainer
import dralalio.launcher.scrollbar.ScrollbarModel
import iteminfo.DisplayItem
import kotlinx.coroutines.Job

/** A row of the main list: its view type and stable id, its view and how it binds. */
abstract class ItemTouchInfo(protected val container: AppContainer, val viewType: Int, val itemId: Long) {
    /** Swipe directions: 1 start, 2 or 4 end. */
    open val flags: Int get() = 0

    /** Bit 2 hides the label. */
    var displayFlags = 0

    fun getContext(): Context = container.context

    /** Called for the first row of its view type: the holder that all rows of the type share. */
    open fun createViewHolder(parent: ViewGroup): TileAdapter.ItemViewHolder =
        TileAdapter.TextViewHolder(inflate(parent, R.layout.list_item_text))

    protected fun inflate(parent: ViewGroup, layout: Int): View = LayoutInflater.from(parent.context).inflate(layout, parent, false)

    /** The adapter's bind: [bind] with the row's view, then [bindHolder]. */
    open fun bindViewHolder(holder: TileAdapter.ItemViewHolder) {
        bind(holder, holder.itemView)
        bindHolder(holder)
    }

    open fun bind(holder: TileAdapter.ItemViewHolder, view: View) {
        view.setOnClickListener { onClick(it) }
    }

    open fun bindHolder(holder: TileAdapter.ItemViewHolder) {
    }

    /** A row of an item opens it. */
    open fun onClick(view: View) {
        (this as? FlexibleListItem)?.model?.open(container, view, this)
    }

    open fun setLabelHidden(hidden: Boolean) {
        displayFlags = if (hidden) displayFlags or 2 else displayFlags and 2.inv()
    }

    /** A swipe past the threshold in an allowed direction: the row's action. */
    open fun onSwipe(direction: Int) {
    }

    /** A selection swipe checks or unchecks the row: the editor's selection. */
    open fun setChecked(view: View, checked: Boolean) {
        if (checked) container.editor.selection.select(view) else view.isSelected = false
    }
}

/** A tile with a fixed title and icon; binding it shows them and routes its clicks to [onTileClick]. */
abstract class SimpleTile(
    container: AppContainer,
    type: Int,
    id: Long,
    private val title: CharSequence,
    private val icon: Drawable?,
) : ItemTouchInfo(container, type, id) {
    abstract val scrollbarModel: ScrollbarModel

    open fun onTileClick(holder: TileAdapter.ItemViewHolder, view: View) {
    }

    override fun createViewHolder(parent: ViewGroup): TileAdapter.ItemViewHolder =
        TileAdapter.ActionViewHolder(inflate(parent, R.layout.tile_action))

    override fun bindHolder(holder: TileAdapter.ItemViewHolder) = bindItem(holder)

    open fun bindItem(holder: TileAdapter.ItemViewHolder) {
        holder.titleView?.text = title
        holder.iconView?.setImageDrawable(icon)
        holder.itemView.setOnClickListener { onTileClick(holder, it) }
    }
}

/** The tile holders: a tile's title and icon views, and an action tile's content. */
object TileAdapter {
    open class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleView: TextView? = view.findViewById(R.id.title)
        val iconView: ImageView? = view.findViewById(R.id.icon)

        /** Whether a change binds this holder again in place. */
        open fun isReusable() = false
    }

    class ActionViewHolder(view: View) : ItemViewHolder(view) {
        val content: View = view.findViewById(R.id.content)
    }

    class TextViewHolder(view: View) : ItemViewHolder(view) {
        fun textView(): TextView = itemView.findViewById(R.id.title)
    }

    /** A row whose content slides over its background while swiped. */
    class SwipeViewHolder(view: View) : ItemViewHolder(view) {
        val contentView: View = view.findViewById(R.id.content)
        val backgroundView: View? = view.findViewById(R.id.background)

        fun canSwipeLeft() = true

        fun canSwipeRight() = true
    }
}

/** The holder of a row that binds its own view (clock, widget, media player). */
class StaticViewHolder(view: View) : TileAdapter.ItemViewHolder(view) {
    override fun isReusable() = true
}

typealias StaticItemViewHolder = StaticViewHolder

/** The holder of one item's tile; a new icon load cancels the one before it. */
open class BaseTile(protected val container: AppContainer, val item: TileModel, val view: View) :
    TileAdapter.ItemViewHolder(view) {
    var loadableJob: Job? = null
        set(value) {
            field?.cancel()
            field = value
        }

    fun showIcon(icon: Drawable?) {
        iconView?.setImageDrawable(icon)
    }

    fun onIconLoaded(icon: Drawable?) = showIcon(icon)
}

/** An empty slot: no title, no icon. */
abstract class PlaceholderBase : DisplayItem {
    override var displayIcon: Drawable? = null
    override val displayTitle = ""

    override fun isIconLoaded() = true

    override fun isPlaceholder() = true

    override fun getIcon(): Drawable? = null
}

object ActionTint {
    /** A menu tile's stable id: negative, so that it never meets an item's row id. */
    fun idFor(type: ActionTile.ActionType): Long = -1L - type.ordinal
}
