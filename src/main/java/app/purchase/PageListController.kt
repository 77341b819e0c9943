package app.purchase

import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.ItemTouchHelper
import dralalio.launcher.core.AppContainer
import dralalio.launcher.notification.NotificationEvents
import dralalio.launcher.notification.NotificationItem
import dralalio.launcher.notification.NotificationSource
import dralalio.launcher.search.SearchItem
import dralalio.launcher.search.SearchState
import dralalio.launcher.util.SingleEventLiveData

class PageListController(private val launcher: AppContainer) : AppsChangeListener, ClockHost.Listener, NotificationSource.Listener {
    val itemList = ItemViewHolders(launcher)
    val dragCallback: ItemTouchHelper.Callback = ItemDragCallback(0, 0, itemList)
    val listeners = SingleEventLiveData<ItemListener>()

    private var stateMachine: ButtonState? = null
    private val pendingItems: ArrayList<ShortcutFactory> = ArrayList()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Runs on the main looper. Both screens receive the same list before it is cleared, so neither
     * may keep a reference to it.
     */
    private val clearPendingRunnable = Runnable {
        itemController.dispatch(pendingItems)
        dragController.dispatch(pendingItems)

        // Clear the list.
        pendingItems.clear()
    }
    lateinit var itemController: HomeScreen
    lateinit var dragController: AllAppsScreen
    var scrollLocked = false

    init {
        launcher.notificationRepository.addListener(this)
    }

    /**
     * Throws NullPointerException until initialize has set the first state.
     */
    val state: ButtonState get() = stateMachine!!
    val isScreenTransitioning: Boolean get() = isTransitioning
    private var isTransitioning = false

    private fun removeStaleNotification(id: Long) {
        itemList.items.forEachIndexed { index, item ->
            if (item is NotificationItem && item.getNotificationState().isExpired(id)) {
                itemList.notifyItemRangeRemoved(index, 1)
            }
        }
    }

    private fun transitionTo(launcherState: ButtonState) {
        // Throws IllegalArgumentException if a transition is already running, such as a switch
        // requested from exit, hide or show.
        require(!isTransitioning) { "Updated screen during screen transition" }
        isTransitioning = true
        stateMachine!!.exit()

        if (stateMachine!!.isVisible()) {
            stateMachine!!.hide()
        }

        stateMachine = launcherState
        launcher.getRootView().runAnimation()

        if (stateMachine!!.isVisible()) {
            stateMachine!!.show()
        }
        // The flag is cleared before enter, so the new state's enter may itself switch state
        // without tripping the check above.
        isTransitioning = false
        stateMachine!!.enter()
        launcher.activity?.showButtons(stateMachine!!)
    }

    /**
     * Attempts to update the current screen with a new [ButtonState]
     * If an attempt to switch screens fails, we simply return false indicating that the screen
     * could not be updated.
     */
    fun switchState(status: ButtonState, force: Boolean = false): Boolean {
        // With force, both scrollLocked and the same-target check are bypassed. Targets are
        // compared by identity.
        if (!force) {
            if (scrollLocked) {
                return false
            } else if (stateMachine!!.target === status.target) {
                return false
            }
        }

        transitionTo(status)
        return true
    }

    fun onPause() {
        stateMachine!!.pause()
    }

    fun moveItems(from: Int, to: Int) {
        itemList.notifyItemMoved(from, to)
    }

    override fun isDragEnabled(): Boolean {
        return stateMachine!!.allowsDrag()
    }

    fun onDismiss() {

    }

    val target: Target get() = stateMachine!!.target

    fun handleClick(v: View) {
        itemList.items.forEach {
            if (it is InfoHsiInterface) {
                // The return inside the inline forEach leaves handleClick, so only the first
                // matching item handles the click.
                it.provider.open(launcher, v, it, null)
                return
            } else if (it is SearchItem) {
                it.onClick(v)
                return
            }
        }
    }

    /**
     * Moves an item at a specified location to another location
     */
    fun moveItem(from: Int, to: Int) {
        itemList.notifyItemMoved(from, to)
    }

    /**
     * Checks whether [status] equals the current state
     */
    fun isStateAllowed(status: ButtonState): Boolean {
        return stateMachine!! == status
    }

    /**
     * Switches to a [TransitionState]
     */
    fun canRestore(): Boolean {
        return switchState(TransitionState(launcher, null))
    }

    fun isReordering(): Boolean {
        return switchState(itemController)
    }

    /**
     * Switches to a [SearchState] built on the item controller.
     */
    fun isSearchEnabled(): Boolean {
        return switchState(SearchState(launcher, itemController))
    }

    fun isHomeEnabled(): Boolean {
        return switchState(HomeState(launcher))
    }

    fun isDragAllowed(): Boolean {
        // Forced, so this switches even while scrollLocked or when the target is unchanged.
        return switchState(itemController, true)
    }

    fun initialize() {
        // Order matters: dragController is built on itemController, and the change listeners are
        // registered only after both screens exist.
        this.stateMachine = IdleState(this.launcher)
        itemController = HomeScreen(launcher, itemList)
        dragController = AllAppsScreen(launcher, itemController)
        launcher.appsProvider.addListener(this)
        launcher.workspace.searchBar.addListener(this)
    }

    /**
     * Checks to see if an item can be moved from one position to another in the list of items
     */
    fun canMoveItem(from: Int, to: Int): Boolean {
        // Moving onto the same index is never allowed. The drag check below uses the item at the
        // destination, not the source.
        if (from == to) return false

        // Get the item at the target index.
        val item = itemList.items[to]

        // If the item is static/we cannot drag then we skip
        if (!launcher.getPageListController().canDrag(item)) {
            return false
        }

        // Depending on the current state we may not
        // allow certain items to be re-ordered.
        return stateMachine!!.canMove(from, to)
    }

    /**
     * Simply checks to see if the current launcher screen should still allow back press
     */
    fun hasItems(): Boolean {
        return stateMachine!!.onBackPressed()
    }

    /**
     * Checks to see if an item is allowed to be dragged
     */
    fun canDrag(item: ItemTouchInfo): Boolean {
        return item is Draggable && item.isDraggable()
    }

    /**
     * Searches the adapter for all [Dismissible] items holding the same [AppItem] as [provider]
     * and removes them
     */
    fun removeMatchingItems(provider: Dismissible) {
        val itemToRemove: AppItem? = provider.getAppItem()

        // Try to find the specified item we want to remove
        val items = itemList.items
        // The size is read once before the loop. A null app item from the provider matches every
        // Dismissible whose app item is also null.
        val count = items.size

        for (i in 0 until count) {
            val item = items[i]
            if (item !is Dismissible) continue
            val pi = item.getAppItem()

            if (pi == itemToRemove) {
                item.onDismiss()
                itemList.notifyItemRangeRemoved(i, 1)
            }
        }
    }

    /**
     * Notifies the adapter that the item at [position] was removed
     */
    fun removeItem(position: Int) {
        itemList.notifyItemRemoved(position)
    }

    /**
     * Queues an item to be dispatched to both screens on the main thread
     */
    override fun queueItem(item: ShortcutFactory, show: Boolean) {
        // Queued items are dispatched together in one posted pass, a dot that goes as well as one that comes.
        if (pendingItems.isEmpty()) {
            mainHandler.post(clearPendingRunnable)
        }

        // Add the item to the pending list.
        pendingItems.add(item)
    }

    /**
     * Resets the current state
     */
    fun clearState() {
        stateMachine!!.reset()
    }

    override fun onNotificationDismissed(notifyId: Long) {
        removeStaleNotification(notifyId)
    }

    override fun onNotificationUpdate(event: NotificationEvents.Update) {

    }

    override fun onStateChanged() {
        notifyAllChanged()
    }

    fun hasSearchResults(): Boolean {
        return switchState(dragController)
    }

    fun setItems(items: List<ItemTouchInfo>, shouldReset: Boolean) {
        itemList.setItems(items, shouldReset)
    }

    fun notifyAllChanged() {
        // The range spans the current state's item count, starting at position zero.
        itemList.notifyItemRangeChanged(0, stateMachine!!.items.size)
    }

    fun notifyRangeChanged(startPos: Int, size: Int) {
        itemList.notifyItemRangeChanged(startPos, size)
    }

    override fun onAppsChanged(cancelled: List<AppItem>, installed: List<AppItem>, external: List<AppItem>) {
        // The open drawer lists the apps anew.
        if (dragController.isShown()) dragController.reload()
        refreshItems()
    }

    fun refreshItems() {
        itemList.notifyDataSetChanged()
    }
}
