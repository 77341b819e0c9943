package app.purchase

import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.PlaybackState
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import dralalio.launcher.R
import dralalio.launcher.core.AppContainer
import dralalio.launcher.notification.MediaSessionMonitor

/** A home entry is a row of the main list. */
typealias Hsi = ItemTouchInfo

/** The home sections, in list order. */
enum class HsiCategory { CLOCK, MEDIA_PLAYER, TIP, FAVORITES, MOST_USED_INFO, MOST_USED }

/** A home entry: its section and its place in the section. */
interface HomeHsi {
    fun getCategory(): HsiCategory

    fun getOrder(): Int
}

/** The home entry of an app: its place in its group. */
class HomeInfoHsi(app: AppContainer, item: LauncherItem, private val category: HsiCategory, private val order: Int) :
    BaseListItem(app, 0, item), HomeHsi, InfoHsiInterface {
    fun getItem(): LauncherItem = model

    override val provider get() = model

    override fun getCategory() = category

    override fun getOrder() = order

    override fun createViewHolder(parent: ViewGroup): TileAdapter.ItemViewHolder =
        BaseTile(container, model, inflate(parent, R.layout.list_item_app))
}

/** A tip on the home screen: a click runs its action, a swipe too; the tip then asks to go. */
class TipHsi(
    private val params: Params,
    private val textRes: Int,
    private val icon: Int,
    private val source: HsiCategory = HsiCategory.TIP,
    private val actionHandler: (TipHsi, View?) -> Unit
) : ItemTouchInfo(params.app, 7, Hashes.hashOf(params.getTip().getType())), HomeHsi {
    class Params(val app: AppContainer, private val tip: TipInfo) {
        fun getTip() = tip
    }

    fun getTipType() = params.getTip().getType()

    override val flags get() = 3

    override fun getCategory() = source

    override fun getOrder() = getTipType().ordinal

    override fun createViewHolder(parent: ViewGroup): TileAdapter.ItemViewHolder =
        TileAdapter.SwipeViewHolder(inflate(parent, R.layout.list_item_tip))

    override fun bindHolder(holder: TileAdapter.ItemViewHolder) {
        holder.titleView?.setText(textRes)
        holder.iconView?.setImageResource(icon)
    }

    override fun onClick(view: View) = runAction(view)

    override fun onSwipe(direction: Int) = runAction(null)

    private fun runAction(view: View?) {
        actionHandler(this, view)
        container.tipManager.requestTip(getTipType(), params.getTip().getSource())
    }
}

/**
 * A tip of the tip registry: its title, icon and button (when it has a button's text); the button and
 * a tap of the row run the tip's action.
 */
class RegistryTipHsi(app: AppContainer, private val tip: Tip) :
    ItemTouchInfo(app, 12, Hashes.hashOf(tip.type)), HomeHsi {
    override fun getCategory() = HsiCategory.TIP

    override fun getOrder() = tip.type.ordinal

    override fun createViewHolder(parent: ViewGroup): TileAdapter.ItemViewHolder =
        TileAdapter.ItemViewHolder(inflate(parent, R.layout.list_item_tip))

    override fun bindHolder(holder: TileAdapter.ItemViewHolder) {
        holder.titleView?.text = tip.titleText ?: getContext().getText(tip.title)
        holder.iconView?.setImageResource(tip.icon)
        holder.itemView.findViewById<TextView>(R.id.tip_button).apply {
            visibility = if (tip.positive != 0) View.VISIBLE else View.GONE
            if (tip.positive != 0) setText(tip.positive)
            setOnClickListener { tip.callback(tip, it) }
        }
    }

    override fun onClick(view: View) = tip.callback(tip, view)
}

/**
 * The clock and date entry. Not swapped it fills the available height above the favourites;
 * swapped (position -2: wrap content) it comes after the widget.
 */
class ClockWidgetHsi(
    app: AppContainer,
    private val showClock: Boolean,
    private val showCalendar: Boolean,
    private val swapped: Boolean,
    private val widgetPosition: Int
) : ItemTouchInfo(app, 2, -2L), HomeHsi {
    override fun getCategory() = HsiCategory.CLOCK

    override fun getOrder() = if (swapped) 2 else 0

    override fun createViewHolder(parent: ViewGroup): TileAdapter.ItemViewHolder =
        StaticViewHolder(inflate(parent, R.layout.list_item_clock))

    override fun bindHolder(holder: TileAdapter.ItemViewHolder) {
        val view = holder.itemView
        view.minimumHeight = widgetPosition.coerceAtLeast(0)
        view.findViewById<TextView>(R.id.clock).apply {
            visibility = if (showClock) View.VISIBLE else View.GONE
            text = container.clock.getDisplayedTime()
        }
        view.findViewById<TextView>(R.id.date).apply {
            visibility = if (showCalendar) View.VISIBLE else View.GONE
            text = container.clock.getDateText()
        }
        // A long press on the clock opens the widget picker.
        view.setOnLongClickListener { container.dialogManager.showDialog(PickerDialogFactory()); true }
    }
}

/** The player of the playing media session: title, and play or pause on a click. */
class MediaPlayerHsi(app: AppContainer, session: MediaSessionMonitor.ActiveSession) :
    ItemTouchInfo(app, 6, -6L), HomeHsi {
    private val controller: MediaController = session.getController()
    private val token = session.getSessionToken()
    private var state: PlaybackState? = session.getPlaybackState()
    private val callback = object : MediaController.Callback() {
        override fun onMetadataChanged(metadata: MediaMetadata?) = changed()
    }

    init {
        controller.registerCallback(callback)
    }

    fun getSessionToken() = token

    fun getPackageName(): String = controller.packageName

    fun updateState(state: PlaybackState?) {
        this.state = state
        changed()
    }

    private fun changed() = container.pageListController.homeScreen.notifyHsiChanged(this, true)

    fun release() = controller.unregisterCallback(callback)

    override fun getCategory() = HsiCategory.MEDIA_PLAYER

    override fun getOrder() = 0

    override fun createViewHolder(parent: ViewGroup): TileAdapter.ItemViewHolder =
        StaticViewHolder(inflate(parent, R.layout.list_item_tip))

    override fun bindHolder(holder: TileAdapter.ItemViewHolder) {
        holder.titleView?.text = controller.metadata?.getString(MediaMetadata.METADATA_KEY_TITLE)
            ?: getContext().getString(R.string.media_player)
        holder.iconView?.setImageResource(
            if (state?.state == PlaybackState.STATE_PLAYING) R.drawable.ic_pause_24dp else R.drawable.ic_play_24dp
        )
    }

    override fun onClick(view: View) {
        if (state?.state == PlaybackState.STATE_PLAYING) controller.transportControls.pause()
        else controller.transportControls.play()
    }
}

/** Gives the home entries of its items. Earlier providers win an item that two of them give. */
interface HsiProvider {
    fun getItems(): Iterable<LauncherItem>

    fun createHsi(item: LauncherItem): HomeInfoHsi?

    fun onItemsRemoved(items: List<LauncherItem>)
}

/** The entries of one app group, in the group's order, under one section. */
open class GroupHsiProvider(
    private val app: AppContainer,
    private val group: Int,
    private val category: HsiCategory
) : HsiProvider {
    private val items get() = app.appGroups.getGroups()[group]

    override fun getItems(): List<LauncherItem> = items.getItems()

    override fun createHsi(item: LauncherItem): HomeInfoHsi? {
        val order = items.getItems().indexOf(item)
        return if (order < 0) null else HomeInfoHsi(app, item, category, order)
    }

    /** Uninstalled apps leave the group; the home screen takes their entries out. */
    override fun onItemsRemoved(items: List<LauncherItem>) = this.items.removeAll(items)

    /** Entries are read from the group itself, so nothing is kept to refresh. */
    fun onGroupChanged(i: Int) {}
}

/** The favourite apps. */
class AppsHsiProvider(app: AppContainer, @Suppress("UNUSED_PARAMETER") home: HomeScreen) :
    GroupHsiProvider(app, AppGroups.FAVORITES, HsiCategory.FAVORITES)

/** The most used apps (the home's most-used widget). */
class WidgetsHsiProvider(app: AppContainer, @Suppress("UNUSED_PARAMETER") home: HomeScreen) :
    GroupHsiProvider(app, AppGroups.MOST_USED, HsiCategory.MOST_USED)

/** The clock entry is the home screen's own; this keeps it ticking. */
class ClockHsiProvider(private val app: AppContainer, private val home: HomeScreen) : HsiProvider {
    override fun getItems() = emptyList<LauncherItem>()

    override fun createHsi(item: LauncherItem): HomeInfoHsi? = null

    override fun onItemsRemoved(items: List<LauncherItem>) {}

    /** Each clock tick builds the clock entry anew, with the new time. */
    fun start() = app.clock.addListener(object : ClockWidget.ClockListener {
        override fun onTick(time: Long) = home.rebuildClockHsi()
    })

    fun onGroupChanged(i: Int) {}
}

/** Folders: the tree holds no folder model, so there are none. */
class FolderHsiProvider(@Suppress("UNUSED_PARAMETER") app: AppContainer, @Suppress("UNUSED_PARAMETER") home: HomeScreen) :
    HsiProvider {
    override fun getItems() = emptyList<LauncherItem>()

    override fun createHsi(item: LauncherItem): HomeInfoHsi? = null

    override fun onItemsRemoved(items: List<LauncherItem>) {}
}

class IconButton(val drawable: android.graphics.drawable.Drawable)
