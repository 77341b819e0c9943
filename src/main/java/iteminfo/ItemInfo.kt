/*
 * The abstract base for a launcher item, keyed by an InfoId. Subclasses fill in the title,
 * category, type, sort position and update count through bindBase; a read of title, itemTitle or
 * category before that call throws. The icon is either handed in at bind time or loaded later by
 * getIcon on the IO dispatcher and then cached for every tile that shows it. Two items are equal
 * when their InfoIds are equal. The companion picks the list order from a preference.
 */
package iteminfo

import android.app.AlarmManager
import android.content.Context
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import app.purchase.BaseTile
import app.purchase.ItemTouchInfo
import app.purchase.ShortcutFactory
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.core.AppContainer
import dralalio.launcher.dialog.ConfirmDialogPresenter
import dralalio.launcher.dialog.Dialog
import dralalio.launcher.scrollbar.Category
import dralalio.launcher.util.ActivityOptionsHelper
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

abstract class ItemInfo(protected val app: AppComponent, val itemData: ShortcutFactory, private val item: InfoId) : DisplayItem {
    protected val context: Context = app.context

    /**
     * Set only in bindBase; both comparators read it first, so every sorted item must be bound.
     */
    lateinit var category: Category
        private set
    val label: String
        get() = itemData.label
    /** Item type */
    var itemType = 0
        private set

    /** Sorted position. */
    private val sortPosition = AtomicInteger()
    /** Update count. */
    private val updateCount = AtomicInteger()
    /** Cached icon */
    private var icon: Drawable? = null
    /** Flag to indicate if icon is loaded */
    private var iconLoaded = false

    lateinit var title: String
        private set
    /** Next update time. */
    private var nextRefreshTime = 0L

    override var displayIcon: Drawable?
        get() = icon
        set(value) {
            this.icon = value
        }

    override fun isIconLoaded(): Boolean = iconLoaded

    open fun setIconLoaded(loaded: Boolean) {
        iconLoaded = loaded
    }

    override fun isPlaceholder(): Boolean = false

    lateinit var itemTitle: String
        private set

    override val displayTitle: String
        get() = title

    fun getItemId(): InfoId = item

    fun getHighId(): Int = item.high

    abstract override fun getIcon(): Drawable?

    abstract fun open(
        appContainer: AppContainer,
        view: View? = null,
        origin: LaunchOrigin? = null,
        options: Bundle? = ActivityOptionsHelper.makeViewOptions(view)
    )

    open fun handleDropAdd(appContainer: AppContainer) {
        // By default an item can't be added by drop; a subclass that supports it must override
        // this.
        throw UnsupportedOperationException()
    }

    protected fun bindBase(
        id: Int,
        title: String,
        itemTitle: String,
        icon: Drawable?,
        type: Int,
        category: Category,
        position: Int,
        updateCount: Int
    ) {
        // Throws IllegalArgumentException when the bound id isn't the low part of this item's
        // InfoId.
        require(id == item.low) { "id doesn't match: $id vs ${item.low}" }
        this.title = title
        this.itemTitle = itemTitle
        itemType = type
        this.category = category
        sortPosition.set(position)
        this.updateCount.set(updateCount)
        this.displayIcon = icon
        // A null icon leaves the item unloaded, so setIcon and loadIconAsync will fetch it through
        // getIcon later.
        setIconLoaded(displayIcon != null)
    }

    abstract fun isRemovable(): Boolean

    fun setSortOrder(value: Int) {
        sortPosition.set(value)
    }

    fun getSortOrder(): Int = sortPosition.get()

    fun getUpdates(): Int = updateCount.get()

    /**
     * Returns this so it can be chained, and throws IllegalStateException when the low id is zero.
     */
    fun requireId(): ItemInfo = apply {
        check(item.low != 0) { "ItemInfo ID is 0" }
    }

    fun tryRefresh(currentTime: Long): Boolean {
        // Allows at most one refresh per half-hour window. For example, a call at 0 returns true
        // and moves the next time to 1,800,000; a call at 1,000,000 then returns false. The
        // caller's time must be in milliseconds to match that interval.
        if (currentTime >= nextRefreshTime) {
            nextRefreshTime = currentTime + AlarmManager.INTERVAL_HALF_HOUR
            return true
        }
        return false
    }

    /**
     * Assigns the [tile] icon with lazy loaded [displayIcon].
     * Skips assigning if the job is no longer active once loading completes.
     */
    fun setIcon(tile: BaseTile) {
        // A cached icon is shown at once; otherwise the load runs in a coroutine whose job is kept
        // in tile.loadableJob.
        if (isIconLoaded()) {
            tile.showIcon(displayIcon)
            return
        }

        tile.loadableJob = app.launch {
            loadIconAsync()

            // If the job was cancelled while loading, the icon stays cached on the item but this
            // tile isn't told.
            if (isActive) {
                tile.onIconLoaded(displayIcon)
            }
        }
    }

    protected suspend fun loadIconAsync(): Drawable? {
        if (isIconLoaded()) return displayIcon

        // getIcon runs on the IO dispatcher rather than the caller's thread.
        val icon = withContext(Dispatchers.IO) {
            getIcon()
        }
        // Two tiles may load at once (the home list and the drawer): the first icon loaded stays.
        if (!isIconLoaded()) {
            displayIcon = icon
            setIconLoaded(true)
        }
        return displayIcon
    }

    open fun onBoundsChanged(container: AppContainer, bounds: Rect, bundle: Bundle?) {
    }

    /** Binds the item's own part of its row: the dot of the app's notifications. */
    open fun bindView(key: ShortcutFactory, view: View, row: ItemTouchInfo) {
        // The dot shows only when the notification store exists and holds a state for key; a null
        // store hides it.
        val dot = app.notificationRepository.getStore()?.getState(key) != null
        view.findViewById<View>(R.id.badge)?.visibility = if (dot) View.VISIBLE else View.GONE
    }

    override fun toString(): String {
        return "$title($item)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is ItemInfo) return false

        // Only the InfoId counts, so two instances with different bound titles but the same id are
        // equal and hash alike.
        return item == other.item
    }

    override fun hashCode(): Int {
        return item.hashCode()
    }

    protected fun openRemoveConfirmationDialog(
        messageResId: Int,
        onOk: (Dialog, View) -> Unit
    ) {
        app.launch {
            // The dialog opens only after the icon has been loaded or taken from the cache.
            val icon = loadIconAsync()

            app.dialogManager.showDialog(ConfirmDialogPresenter(context, true) {
                setTitle(this@ItemInfo.title)
                setIconDrawable(icon, false)
                setMessageRes(messageResId)
                setButtonRes(R.string.button_okay, listener = onOk)
                setNegativeButton(R.string.button_cancel, null)
            })
        }
    }

    protected fun openWith(appContainer: AppContainer, origin: LaunchOrigin?) {
        app.itemLauncher.launch(appContainer, this, origin)
    }

    open fun isSortable() = true

    open fun hasCustomIcon() = false

    open fun isPlainIcon() = true

    fun appPackage(): String = itemData.packageName

    companion object {
        /**
         * Orders by category ascending, then higher sort position first, more updates next, then
         * title ascending, and finally the higher low id first. For example, in one category
         * positions 5 and 3 give 3 - 5 = -2, so the item at 5 comes first.
         */
        private val smartSortComparator = Comparator<ItemInfo> { a, b ->
            var cmp = a.category.compareTo(b.category)
            if (cmp != 0) return@Comparator cmp

            cmp = b.getSortOrder() - a.getSortOrder()
            if (cmp != 0) return@Comparator cmp

            cmp = b.getUpdates() - a.getUpdates()
            if (cmp != 0) return@Comparator cmp

            cmp = a.itemTitle.compareTo(b.itemTitle)
            if (cmp != 0) return@Comparator cmp

            b.getItemId().low - a.getItemId().low
        }

        /**
         * Same as the smart order without the position and update keys.
         */
        private val titleComparator = Comparator<ItemInfo> { a, b ->
            var cmp = a.category.compareTo(b.category)
            if (cmp != 0) return@Comparator cmp

            cmp = a.itemTitle.compareTo(b.itemTitle)
            if (cmp != 0) return@Comparator cmp

            b.getItemId().low - a.getItemId().low
        }

        fun getItemComparator(app: AppComponent): Comparator<ItemInfo> {
            // With the preference missing the default is true, so smart sort is used.
            return if (app.preferences.getBoolean("dralalio.launcher.key.SMART_SORT", true)) {
                smartSortComparator
            } else {
                titleComparator
            }
        }
    }
}
