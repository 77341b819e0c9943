package app.purchase

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.core.AppContainer
import dralalio.launcher.scrollbar.ScrollbarModel
import iteminfo.DisplayItem
import kotlinx.coroutines.Job

/** A row of the main list: its view type and stable id. */
abstract class ItemTouchInfo(protected val container: AppContainer, val viewType: Int, val itemId: Long)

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
    }

    class ActionViewHolder(view: View) : ItemViewHolder(view) {
        val content: View = view.findViewById(R.id.content)
    }
}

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
