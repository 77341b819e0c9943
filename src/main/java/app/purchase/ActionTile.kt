/*
 * Builds a menu tile whose title, icon and tint come from an ActionType, and turns a click into
 * the matching launcher action. The title and icon are looked up in companion helpers while the
 * SimpleTile superclass is being constructed. A click first runs the superclass handler, then
 * either launches a route, runs an app-list action or enters edit mode. Binding accepts only an
 * ActionViewHolder and hides its content view.
 */
package app.purchase

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import app.purchase.TileAdapter.ActionViewHolder
import app.purchase.TileAdapter.ItemViewHolder
import dralalio.launcher.R
import dralalio.launcher.core.AppContainer
import dralalio.launcher.scrollbar.ScrollbarModel

/**
 * The title and icon helpers sit in the companion because superclass constructor arguments are
 * evaluated before this instance exists.
 */
open class ActionTile(
    appContainer: AppContainer,
    private val actionType: ActionType,
) : SimpleTile(
    appContainer,
    3,
    ActionTint.idFor(actionType),
    getTitle(appContainer.context, actionType),
    getIcon(appContainer.context, actionType),
) {
    override val scrollbarModel: ScrollbarModel
        get() = container.scrollbar.model

    override fun onTileClick(holder: ItemViewHolder, view: View) {
        // The superclass click handling runs before the type-specific action.
        super.onTileClick(holder, view)

        // SESAME_EDIT_ACTIONS falls through to the empty else branch, so a click on it does
        // nothing beyond the superclass handler.
        when (actionType) {
            ActionType.SETTINGS -> container.navigator.router.launch(LaunchTarget.LAUNCH_SETTINGS)
            ActionType.HIDDEN_APPS -> {
                container.appList.showHiddenApps()
                container.analytics.logEvent("menu_open_hidden_apps")
            }
            ActionType.STREAM -> container.navigator.router.launch(LaunchTarget.LAUNCH_STREAM)
            // setEditMode(true) returns the editor, and its selection then marks the clicked view
            // as selected.
            ActionType.SELECT_FAVORITES ->
                container.editor
                    .setEditMode(true)
                    .selection
                    .select(view)
            ActionType.PRO_UPGRADE ->
                container.navigator.router
                    .launch(LaunchTarget.LAUNCH_PRO_UPGRADE)
            ActionType.MEDIA_PRO_REQUIRED ->
                container.appList.runAction(ProRequiredAction(container, null))
            ActionType.MEDIA_EDIT ->
                container.appList.runAction(EditMediaAction(container))
            else -> {}
        }
    }

    override fun bindItem(holder: ItemViewHolder) {
        // Fails with IllegalArgumentException before any binding happens if the holder is of
        // another kind.
        require(holder is ActionViewHolder)

        super.bindItem(holder)

        // This runs after super.bindItem, so it overrides whatever visibility the superclass set
        // on the content view.
        holder.content.visibility = View.GONE
    }

    enum class ActionType {
        SETTINGS,
        HIDDEN_APPS,
        STREAM,
        PRO_UPGRADE,
        SELECT_FAVORITES,
        MEDIA_PRO_REQUIRED,
        MEDIA_EDIT,
        SESAME_EDIT_ACTIONS,
    }

    companion object {
        private fun getTitle(
            c: Context,
            type: ActionType,
        ): CharSequence {
            val id =
                when (type) {
                    ActionType.SETTINGS -> R.string.app_list_button_settings
                    ActionType.HIDDEN_APPS -> R.string.category_blacklist
                    ActionType.SELECT_FAVORITES -> R.string.pref_select_favorites
                    ActionType.STREAM -> R.string.title_stream
                    ActionType.PRO_UPGRADE -> R.string.purchase_pro_title
                    // Returns straight out of getTitle and skips the shared lookup below;
                    // Context.getString reads the same resources.
                    ActionType.MEDIA_PRO_REQUIRED -> return c.getString(R.string.purchase_pro_required)
                    ActionType.MEDIA_EDIT -> R.string.app_options_edit
                    ActionType.SESAME_EDIT_ACTIONS -> R.string.app_options_edit_sesame_shortcuts
                }

            return c.resources.getString(id)
        }

        private fun getIcon(
            c: Context,
            type: ActionType,
        ): Drawable? {
            val res =
                when (type) {
                    ActionType.SETTINGS -> R.drawable.ic_settings_24dp
                    ActionType.HIDDEN_APPS -> R.drawable.ic_eye_crossed_24dp
                    ActionType.MEDIA_PRO_REQUIRED -> R.drawable.ic_music_note_24dp
                    ActionType.SELECT_FAVORITES -> R.drawable.ic_add_24dp
                    ActionType.STREAM -> R.drawable.ic_layers_24dp
                    ActionType.PRO_UPGRADE -> R.drawable.ic_niagara_outlined_with_spark
                    ActionType.MEDIA_EDIT -> R.drawable.ic_edit_24dp
                    ActionType.SESAME_EDIT_ACTIONS -> R.drawable.ic_sesame_24dp
                }

            // Every ActionType maps to one drawable resource, which is loaded through the given
            // context.
            return c.getDrawable(res)
        }
    }
}
