package app.purchase

import android.os.SystemClock
import android.transition.Fade
import android.transition.TransitionManager
import android.view.ViewGroup
import dralalio.launcher.R
import dralalio.launcher.core.AppContainer
import dralalio.launcher.util.SingleEventLiveData

/** An ordered group of apps. */
class ItemGroup {
    private val items = ArrayList<LauncherItem>()

    fun getItems(): List<LauncherItem> = items

    internal fun set(list: List<LauncherItem>) {
        items.clear()
        items.addAll(list)
    }

    fun removeAll(list: Collection<LauncherItem>) {
        items.removeAll(list.toSet())
    }
}

/**
 * The app groups, by the index the screens give them: the favourites (stored in the preferences as
 * app ids) and the most used apps (the most launched, then the most recently launched); the widget
 * group holds the home widget. The persistent screens hear of every change.
 */
class AppGroups(private val app: AppContainer) : AppsChangeListener, IdleTracker.Listener {
    private val groups = List(MOST_USED + 1) { ItemGroup() }
    private val widgetGroup = WidgetGroup(app)
    private val listeners = ArrayList<ButtonState>()
    private val prefs = app.preferences

    fun getGroups(): List<ItemGroup> = groups

    fun getWidgetGroup() = widgetGroup

    fun getMostUsedGroup() = groups[MOST_USED]

    fun getFavoritesGroup() = groups[FAVORITES]

    fun addListener(screen: ButtonState) {
        listeners.add(screen)
    }

    fun removeListener(screen: ButtonState) {
        listeners.remove(screen)
    }

    /** Sets a group's items and tells the screens: the removed ones each, then the new bounds. */
    fun setItems(i: Int, list: List<LauncherItem>) {
        val old = groups[i].getItems().toList()
        if (old == list) return
        groups[i].set(list)
        if (i == FAVORITES) prefs.edit().putString(KEY_FAVORITES, list.joinToString(",") { it.getItemId().low.toString() }).apply()
        val removed = old - list.toSet()
        val added = list - old.toSet()
        listeners.toList().forEach { screen ->
            removed.forEach { screen.onItemRemovedFromGroup(i, it) }
            screen.onBoundsChanged(i, added, list, removed, emptyList())
        }
    }

    /** The installed apps changed: the stored favourites are found among them, the most used counted anew. */
    override fun onAppsChanged(added: List<AppItem>, updated: List<AppItem>, removed: List<AppItem>) {
        val apps = app.appsProvider.items
        val ids = prefs.getString(KEY_FAVORITES, "")!!.split(",").mapNotNull { it.toIntOrNull() }
        setItems(FAVORITES, ids.mapNotNull { id -> apps.find { it.getItemId().low == id } })
        refreshMostUsed()
    }

    /** Home was left, e.g. for an app: the launch counts changed. */
    override fun onIdle(time: Long) = refreshMostUsed()

    private fun refreshMostUsed() {
        val order = compareByDescending<AppItem> { it.getSortOrder() }.thenByDescending { it.getUpdates() }.thenBy { it.itemTitle }
        setItems(MOST_USED, app.appsProvider.items.filter { it.isSortable() }.sortedWith(order).take(MOST_USED_COUNT))
    }

    companion object {
        const val FAVORITES = 0
        const val WIDGET = 5
        const val MOST_USED = 6
        const val MOST_USED_COUNT = 5
        private const val KEY_FAVORITES = "dralalio.launcher.key.FAVORITES"
    }
}

/** The group of the home widget, which the widget host holds: one widget or none. */
class WidgetGroup(private val app: AppContainer) {
    interface Listener {
        fun onGroupItemReplaced(where: Int, oldItem: LauncherItem, newItem: LauncherItem?)
    }

    private val listeners = ArrayList<Listener>()

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    fun getWidget(): LauncherItem? = app.homeHost.homeWidget.widget

    /** The host's widget changed; a new widget is told as replacing itself. */
    fun onWidgetReplaced(oldItem: LauncherItem?, newItem: LauncherItem?) {
        val old = oldItem ?: newItem ?: return
        if (old === newItem && oldItem != null) return
        listeners.toList().forEach { it.onGroupItemReplaced(AppGroups.WIDGET, old, newItem) }
    }
}

/** The installed apps as the screens follow them. */
class AppRepository(private val provider: AppsProvider) {
    interface Listener : AppsChangeListener

    fun addListener(listener: Listener) = provider.addListener(listener)

    fun removeListener(listener: Listener) = provider.removeListener(listener)
}

/** Tells its listeners when home is left. */
class IdleTracker {
    interface Listener {
        fun onIdle(time: Long)
    }

    private val listeners = ArrayList<Listener>()

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    fun onIdle() = listeners.toList().forEach { it.onIdle(SystemClock.elapsedRealtime()) }
}

/**
 * The home page's layout: the height left for the clock (or the widget) above the favourites, from
 * the favourites layout's top padding, and the widget offset. The persistent screens follow it.
 */
class HomeLayout(private val layout: FavoritesLayout) : FavoritesLayout.LayoutListener {
    private val screens = ArrayList<ButtonState>()
    private var offset = 0

    init {
        layout.addListener(this, false)
    }

    fun addListener(screen: ButtonState) {
        screens.add(screen)
    }

    fun removeListener(screen: ButtonState) {
        screens.remove(screen)
    }

    fun getAvailableHeight() = layout.topPadding

    fun clampOffset(offset: Int) = offset.coerceIn(0, getAvailableHeight())

    fun getDefaultOffset() = 0

    fun getOffset() = offset

    fun setOffset(offset: Int) {
        this.offset = offset
    }

    fun commit() = screens.toList().forEach { it.onLayoutChanged(this) }

    override fun onLayoutChanged(layout: FavoritesLayout) = commit()
}

/** The home's popup menus: closed when home shows or goes. */
class Overlays(private val app: AppContainer) {
    var isEnabled = false
        private set

    fun setEnabled(enabled: Boolean) {
        isEnabled = enabled
    }

    fun closeAll() {
        app.activity?.closeOptionsMenu()
        app.activity?.closeContextMenu()
    }
}

/** The stored app icons: a refresh loads the apps again and redraws the icons that changed. */
class AppIconCache(private val app: AppContainer) {
    fun refresh() {
        AppLoader(app, app.appsProvider)
    }

    /** The rows load their icons from the stored ones again. */
    fun reset() = app.appsProvider.items.forEach { it.setIconLoaded(false) }
}

/** Whether the home shows a media player. */
class MediaPlayerState {
    private var visible = false

    fun isVisible() = visible

    fun setVisible(visible: Boolean) {
        this.visible = visible
    }
}

/** Shows a screen again after a change of its buttons. */
class ScreenController(private val app: AppContainer) {
    fun refresh(screen: ButtonState) {
        if (screen.isShown()) app.screenHost.notifyDataSetChanged()
        if (app.pageListController.state === screen) app.activity?.showButtons(screen)
    }
}

enum class UiEvent { SMOOTH_SCROLL_TO_TOP }

/** The events the home activity carries out. */
class UiEvents {
    private val dispatcher = SingleEventLiveData<UiEvent>()

    fun getDispatcher() = dispatcher
}

fun sendEvent(dispatcher: SingleEventLiveData<UiEvent>, event: UiEvent) = dispatcher.setPendingValue(event)

/** The home window's root: a switch of screens fades the list over. */
class RootView(private val app: AppContainer) {
    fun runAnimation() {
        val root = app.activity?.findViewById<ViewGroup>(R.id.home_root) ?: return
        TransitionManager.beginDelayedTransition(root, Fade())
    }
}

/** App rows of shortcut apps: the tree has no shortcut rows of its own, so the row stays as it is. */
class ShortcutHelper {
    fun wrap(@Suppress("UNUSED_PARAMETER") app: AppContainer, item: BaseListItem) = item
}
