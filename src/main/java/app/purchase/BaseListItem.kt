/*
 * Presents an AppItem as a list tile. bind lets ItemTouchInfo do its base work, has the model fill
 * the view, and makes a long press open an options dialog whose chosen entry runs as a callback.
 * bindHolder sets the title and icon on a BaseTile holder.
 */
package app.purchase

import android.os.Bundle
import android.view.View
import app.purchase.TileAdapter.ItemViewHolder
import dralalio.launcher.R
import dralalio.launcher.core.AppContainer
import dralalio.launcher.dialog.OptionDialog
import dralalio.launcher.icon.appIconPicker
import dralalio.launcher.scrollbar.ScrollState

abstract class BaseListItem(
    container: AppContainer,
    type: Int,
    override val model: AppItem,
    itemId: Long = ItemIds.idOf(model),
    override val scrollState: ScrollState = model.category
) : ItemTouchInfo(container, type, itemId), FlexibleListItem {
    override var flags = 4
        protected set

    override fun bind(holder: ItemViewHolder, view: View) {
        super.bind(holder, view)
        model.bindView(itemData, view, this)
        // Returning true consumes the long press.
        view.setOnLongClickListener { showOptions(it); true }
    }

    /** A long press: the item's options, its icon, its details screen and, if it may go, its removal. */
    private fun showOptions(view: View) {
        container.dialogManager.showDialog(OptionDialog<() -> Unit>(container) { options ->
            options.option({
                container.dialogManager.showDialog(appIconPicker(container, model) { container.pageListController.switchState(it) })
            }, labelRes = R.string.app_options_edit_icon)
            options.option({
                container.appManager.dispatchAppWidget(model, ViewRectHelper.getScreenBounds(view), Bundle())
            }, labelRes = R.string.app_options_app_info)
            if (model.isRemovable()) options.option({ model.handleDropAdd(container) }, labelRes = R.string.app_options_uninstall)
            // Each option's value is a lambda; single() throws unless exactly one entry was
            // chosen, and that one is then invoked.
            options.listener { it.single()() }
        })
    }

    override fun bindHolder(holder: ItemViewHolder) {
        // Throws IllegalArgumentException for any other holder type, and smart-casts holder so
        // that titleView can be reached.
        require(holder is BaseTile)
        // bit 1 of the display flags hides the title
        holder.titleView?.text = if ((displayFlags and 2) == 2) "" else model.displayTitle
        model.setIcon(holder)
    }

    override fun toString(): String = "BaseListItem(model=$model)"
}
