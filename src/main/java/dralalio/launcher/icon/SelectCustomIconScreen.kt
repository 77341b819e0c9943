/*
 * Lets the user pick a custom icon for one app from an icon pack. Icon groups come from the icon
 * manager's cache or are read on the IO dispatcher, and the first group's entries become list
 * items. An IconLoadTask is then queued with this screen as its host. Choosing an entry stores its
 * drawable as the app's custom icon and notifies iconSelectionNotifier.
 */
package dralalio.launcher.icon

import android.graphics.drawable.Drawable
import android.util.LruCache
import app.purchase.AppInfo
import app.purchase.Screen
import app.purchase.ScreenType
import dralalio.launcher.R
import dralalio.launcher.core.AppContainer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SelectCustomIconScreen(
    container: AppContainer,
    override val iconPack: IconPack,
    private val app: AppInfo
) : Screen(container, ScreenType.CUSTOM_ICON), CustomIconHost {
    /**
     * Holds at most 100 drawables keyed by icon index, and getCachedIcon reads an evicted one as
     * null.
     */
    private val iconCache = LruCache<Int, Drawable>(100)
    private var iconGroups = emptyList<IconGroup>()
    override val title: CharSequence =
        context.getString(
            R.string.concatenation_dot,
            context.getText(R.string.app_options_edit_icon), app.displayTitle
        )
    override val enabled: Boolean = true

    override fun getCachedIcon(i: Int): Drawable? = iconCache[i]
    override fun putCachedIcon(i: Int, drawable: Drawable) {
        iconCache.put(i, drawable)
        // The shown group is the first, so an icon's index is its cell's place in the list.
        container.launch { if (isShown()) container.pageListController.itemList.notifyItemChanged(i) }
    }

    /** The icons are read when the screen shows, and shown in cells of a grid. */
    override fun needsInitialLoad() = true

    override fun onShow() = getHost().controller?.updateLayoutManager(true) ?: Unit

    override fun onHide() = getHost().controller?.updateLayoutManager(false) ?: Unit

    override suspend fun updateHsiListAndScrollbarAsync() {
        // Use the cached icon groups of this pack if present, otherwise load them
        iconGroups = container.iconManager.getCachedEntries(iconPack)
            ?: loadCustomIcons()

        // Only the first group is listed, and with no groups the list is empty.
        setItems(iconGroups.firstOrNull()?.icons?.map { entry -> CustomIconItem(container, this, entry) }
            ?: ArrayList(0))
        scheduleIconLoad()
    }

    /**
     * The selection is reported only when the base class accepted it, and it carries the current
     * icon scale.
     */
    override fun handleSelection(): Boolean {
        if (super.handleSelection()) {
            container.iconSelectionNotifier.onIconChanged(app, iconSettings.scale)
            return true
        }
        return false
    }

    override fun onPause() {
        super.onPause()

        // The shared loader stays off while paused, and onResume turns it back on.
        container.iconLoadingState.loader.enabled = false
    }

    override fun onResume() {
        super.onResume()

        container.iconLoadingState.loader.enabled = true
    }

    override fun onIconListsChanged(
        check: List<AppInfo>,
        remove: List<AppInfo>,
        add: List<AppInfo>
    ) {
    }

    suspend fun loadCustomIcons(): List<IconGroup> {
        // The result is cached per pack, so showing this pack again skips the read.
        val groups = withContext(Dispatchers.IO) {
            iconPack.getCustomIcons()
        }
        container.iconManager.setCachedEntries(iconPack, groups)

        return groups
    }

    override fun applyCustomIcon(entry: IconEntry) {
        // If the pack has no drawable for the key, nothing is stored, yet handleSelection still
        // runs.
        iconPack.getIconDrawable(entry.key)?.let { drawable ->
            container.customIconStore.setCustomIcon(app, CustomIconApplication(entry, drawable))
        }
        handleSelection()
    }

    fun scheduleIconLoad() {
        // iconGroups stays empty until updateHsiListAndScrollbarAsync has run, so nothing is queued
        // before that.
        if (iconGroups.isEmpty()) {
            return
        }
        container.taskQueue.execute(IconLoadTask(container, iconPack, iconGroups, this), false)
    }

    /**
     * Equality adds pack and app to the base check, and hashCode mixes the same fields, so equal
     * screens hash alike.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SelectCustomIconScreen) return false
        if (!super.equals(other)) return false

        if (iconPack != other.iconPack) return false
        return app == other.app
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + iconPack.hashCode()
        result = 31 * result + app.hashCode()
        return result
    }
}
