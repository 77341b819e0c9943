package app.purchase

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.core.AppContainer
import dralalio.launcher.scrollbar.ScrollState
import kotlinx.coroutines.launch

/** A badge icon on a button, tinted to the wallpaper. */
class Badge(context: Context, @DrawableRes iconRes: Int) {
    val drawable: Drawable = context.getDrawable(iconRes)!!.mutate()

    fun setColor(color: Int) = drawable.setTint(color)
}

/** The kinds of screen the main list shows. */
enum class ScreenType { IDLE, HOME, APPS, SEARCH, TRANSITION, LIST, CUSTOM_ICON }

/** SelectCustomIconScreen's name for the screen base. */
typealias Screen = ButtonState

/** How a screen shows its items' icons. */
class IconSettings(val scale: Float = 1f)

/** What a screen shows: a switch to a state with the same target is no switch. */
typealias Target = ScreenType

/**
 * A screen of the main list (and the state the list is in): its rows, shown in the list while the
 * screen is shown, the hooks the list, the app groups and the layout call, and what its action
 * button shows. A paused screen takes no selection.
 */
abstract class ButtonState(
    protected val container: AppContainer,
    val type: ScreenType,
    @Suppress("UNUSED_PARAMETER") ids: Array<Int> = emptyArray(),
    @Suppress("UNUSED_PARAMETER") parent: ButtonState? = null
) {
    private var shown = false

    /** The rows; while shown, the list's adapter holds this very list. */
    var items: MutableList<ItemTouchInfo> = ArrayList()
        @JvmName("setItemList") set(value) {
            field = value
            if (shown) container.pageListController.setItems(value, true)
        }

    val target: Target get() = type

    val context: Context get() = container.context

    open val title: CharSequence = ""
    val iconSettings = IconSettings()
    var isPaused = false
        private set

    // What the screen's action button shows.
    open val icon: IconSpec? = null
    open val label: CharSequence = ""
    open val badge: Badge? = null
    open val visible: Boolean = true
    open val enabled: Boolean = true

    init {
        // Persistent screens live as long as the list and follow the groups and the layout.
        if (isPersistent()) {
            container.appGroups.addListener(this)
            container.homeLayout.addListener(this)
        }
    }

    fun getApp(): AppContainer = container

    open fun getHost(): ScreenHost = container.screenHost

    fun getHsiList(): MutableList<Hsi> = items

    fun setHsiList(list: MutableList<Hsi>) {
        items = list
    }

    fun setItems(items: List<ItemTouchInfo>) {
        this.items = items.toMutableList()
    }

    fun isShown() = shown

    open fun isVisible() = true

    open fun isPersistent() = false

    open fun isRemovable() = true

    fun show() {
        shown = true
        container.pageListController.setItems(items, true)
        onShow()
        if (needsInitialLoad()) reload()
    }

    fun hide() {
        shown = false
        onHide()
    }

    open fun onShow() {}

    open fun onHide() {}

    open fun enter() {}

    open fun exit() {}

    /** The list pauses and resumes the screen. */
    open fun pause() = onPause()

    open fun onResumed() = onResume()

    open fun onPause() {
        isPaused = true
    }

    open fun onResume() {
        isPaused = false
    }

    /** Whether the screen takes a selection now: while it is enabled and not paused. */
    open fun handleSelection(): Boolean = enabled && !isPaused

    open fun onIconListsChanged(check: List<AppInfo>, remove: List<AppInfo>, add: List<AppInfo>) {}

    open fun reset() {}

    open fun onBackPressed() = false

    open fun allowsDrag() = false

    open fun canMove(from: Int, to: Int) = allowsDrag()

    open fun canMove() = allowsDrag()

    /** A drag moved a row; true when the screen took the move. */
    open fun onItemMoved(fromPosition: Int, toPosition: Int) = false

    open fun needsInitialLoad() = false

    /** Builds the rows off the main thread, for screens that load them. */
    open suspend fun updateHsiListAndScrollbarAsync() {}

    fun reload() {
        container.launch { updateHsiListAndScrollbarAsync() }
    }

    /** The notifications of these apps changed: their rows are bound again. */
    fun dispatch(keys: List<ShortcutFactory>) {
        if (!shown) return
        items.forEachIndexed { i, row ->
            if ((row as? FlexibleListItem)?.itemData in keys) container.pageListController.itemList.notifyItemChanged(i)
        }
    }

    open fun getGoogleButton(): IconButton? = null

    open fun scrollToHome() {}

    open fun onScrolled(state: ScrollState, topChanged: Boolean) {}

    open fun onLayoutChanged(layout: HomeLayout) {}

    open fun onNotificationsGesture() = false

    open fun onQuickSettingsGesture() {}

    open fun onLockGesture() {}

    open fun onItemAddedToGroup(i: Int, item: LauncherItem) {}

    open fun onItemRemovedFromGroup(i: Int, item: LauncherItem) {}

    open fun onBoundsChanged(
        group: Int,
        added: List<LauncherItem>,
        updated: List<LauncherItem>,
        removed: Collection<LauncherItem>,
        moved: Collection<LauncherItem>
    ) {
    }

    open fun onDestroy() {
        container.appGroups.removeListener(this)
        container.homeLayout.removeListener(this)
    }
}

/** The list as the screens see it: the adapter and the RecyclerView that shows it. */
class ScreenHost(private val app: AppContainer) {
    var recyclerView: RecyclerView? = null
    var controller: ScrollbarRecyclerController? = null

    /** The screen whose header rows show: the current one. */
    val scope: ButtonState? get() = getCurrentScreen()

    fun getCurrentScreen(): ButtonState? = app.pageListController.state

    fun notifyDataSetChanged() = app.pageListController.itemList.notifyDataSetChanged()

    fun notifyItemMoved(from: Int, to: Int) = app.pageListController.itemList.notifyItemMoved(from, to)

    fun scrollToPosition(position: Int) {
        recyclerView?.scrollToPosition(position)
    }

    /** Starts dragging the row by hand (the callback takes no long presses). */
    fun startDrag(holder: RecyclerView.ViewHolder): Boolean {
        controller?.startDrag(holder) ?: return false
        return true
    }
}

/** Before the first screen: shows nothing. */
class IdleState(app: AppContainer) : ButtonState(app, ScreenType.IDLE) {
    override fun isVisible() = false
}

/** Home without its page: the list keeps what it shows. */
class HomeState(app: AppContainer) : ButtonState(app, ScreenType.HOME) {
    override fun isVisible() = false
}

/** Between two screens, e.g. while an app opens from the given row. */
class TransitionState(app: AppContainer, @Suppress("UNUSED_PARAMETER") origin: ItemTouchInfo?) :
    ButtonState(app, ScreenType.TRANSITION) {
    override fun isVisible() = false
}
