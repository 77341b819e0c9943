package app.purchase

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import dralalio.launcher.R
import dralalio.launcher.core.AppContainer
import dralalio.launcher.scrollbar.ScrollbarItem

/** Which apps an apps screen lists. */
enum class AppFilter { ALL }

/**
 * A screen of apps in sections: its rows come from a background load into a scrollbar, the first
 * row (the section factory) makes room for the favourites panel.
 */
abstract class BaseAppsScreen(
    protected val launcher: AppContainer,
    @Suppress("UNUSED_PARAMETER") filter: AppFilter,
    ids: Array<Int>,
    homeScreen: HomeScreen
) : ButtonState(launcher, ScreenType.APPS, ids, homeScreen), FavoritesLayout.LayoutListener {
    private var sectionSizes: List<Int> = emptyList()

    val sectionList: MutableList<ItemTouchInfo> get() = items

    protected val sectionScroller = SectionScroller()

    /** Scrolls the list by sections. */
    inner class SectionScroller {
        fun hasSection(screen: ButtonState) = screen.isShown() && sectionSizes.isNotEmpty()

        fun scrollToSection(i: Int) = getHost().scrollToPosition(sectionSizes.take(i).sum())
    }

    /** Follows the favourites layout; called once the screen is built (it loads when shown). */
    fun initSections() {
        launcher.favoritesLayout.addListener(this, true)
    }

    fun reloadSections() = reload()

    fun setSections(rows: MutableList<ItemTouchInfo>) {
        items = rows
    }

    fun setSectionSizes(sizes: List<Int>) {
        sectionSizes = sizes
    }

    /** The apps are loaded anew each time the screen shows. */
    override fun needsInitialLoad() = true

    open fun hasScrollbar() = false

    open fun showsSectionHeaders() = true

    open fun getSearchIcon(): Badge? = null

    open fun onModelChanged(layout: FavoritesLayout) {}

    override fun onLayoutChanged(layout: FavoritesLayout) = onModelChanged(layout)

    override fun enter() = launcher.dragController.setEnabled(canMove())
}

/** A screen of a list of its own, with a header that shows its subtitle. */
abstract class ListScreen(val appContainer: AppContainer, private val host: ScreenHost, ids: Array<Int>) :
    ButtonState(appContainer, ScreenType.LIST, ids) {
    val screenContext: Context get() = appContainer.context

    var sections: List<ScrollbarItem> = emptyList()

    val adapter get() = appContainer.pageListController.itemList

    init {
        reload()
    }

    override fun getHost() = host

    open fun getHeaderBadge(): Badge? = null

    open fun getSubtitle(): CharSequence? = null

    open fun refresh() = reload()

    /** The selection changed: the list is built again. */
    fun notifyChanged() = refresh()

    override fun allowsDrag() = true

    override fun enter() = appContainer.dragController.setEnabled(canMove())
}

/** The select-apps screen for the favourites: the selection becomes the favourites group. */
internal class SelectFavoritesScreen(app: AppContainer) :
    SelectionListScreen(app, app.screenHost, app.appGroups.getFavoritesGroup().getItems(), true) {
    override fun applySelection(items: List<AppListItem>) =
        appContainer.appGroups.setItems(AppGroups.FAVORITES, items.toList())

    override fun exit() {
        appContainer.editor.setEditMode(false)
    }

    companion object {
        /** Edit mode opens this screen. */
        fun open(app: AppContainer) {
            app.pageListController.switchState(SelectFavoritesScreen(app))
        }
    }
}

/** An app row of the app drawer. */
class AppIconItem(container: AppContainer, viewType: Int, item: AppItem) : BaseListItem(container, viewType, item) {
    override fun createViewHolder(parent: ViewGroup): TileAdapter.ItemViewHolder =
        BaseTile(container, model, inflate(parent, R.layout.list_item_app))
}

/** An app row of a select-apps screen: a click checks or unchecks it, a long click drags it. */
internal class SelectItem(
    container: AppContainer,
    private val screen: SelectionListScreen,
    item: AppListItem,
    private val selected: Boolean,
    stableKey: Long = ItemIds.idOf(item),
    section: ScrollbarItem? = null,
    private val reorderable: Boolean = false
) : BaseListItem(container, 10, item, stableKey, section ?: item.category), Draggable {
    override fun isDraggable() = reorderable

    override fun createViewHolder(parent: ViewGroup): TileAdapter.ItemViewHolder =
        BaseTile(container, model, inflate(parent, R.layout.list_item_select))

    override fun bind(holder: TileAdapter.ItemViewHolder, view: View) {
        super.bind(holder, view)
        view.findViewById<CheckBox>(R.id.check).isChecked = selected
        view.setOnLongClickListener {
            reorderable && container.screenHost.startDrag(holder)
        }
    }

    override fun onClick(view: View) = screen.setSelected(model, !selected)

    override fun setChecked(view: View, checked: Boolean) = screen.setSelected(model, checked)
}

/** The first row of an apps screen: as high as the favourites panel. */
class SectionFactory(container: AppContainer, private val height: Int) : ItemTouchInfo(container, 4, -4L) {
    override fun createViewHolder(parent: ViewGroup): TileAdapter.ItemViewHolder = StaticViewHolder(View(parent.context))

    override fun bindHolder(holder: TileAdapter.ItemViewHolder) {
        holder.itemView.minimumHeight = height
    }
}

/** The header row of a list screen: its badge and subtitle. */
class ScrollbarHeader(container: AppContainer, private val scope: ButtonState?) : ItemTouchInfo(container, 8, -8L) {
    override fun createViewHolder(parent: ViewGroup): TileAdapter.ItemViewHolder =
        TileAdapter.ItemViewHolder(inflate(parent, R.layout.list_item_tip))

    override fun bindHolder(holder: TileAdapter.ItemViewHolder) {
        val screen = scope as? ListScreen
        holder.titleView?.text = screen?.getSubtitle()
        holder.iconView?.setImageDrawable(screen?.getHeaderBadge()?.drawable)
    }
}

/** Whether the list's rows may be dragged now. */
class DragController {
    private var enabled = false

    fun isEnabled() = enabled

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }
}

/** Carries the screens' events (e.g. a toggled toolbar) to whoever shows them. */
class EventBus {
    val events = dralalio.launcher.util.SingleEventLiveData<Any>()

    fun post(event: Any) = events.setPendingValue(event)
}
