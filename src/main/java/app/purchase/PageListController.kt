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

    private var currentState: ButtonState? = null
    private val pendingItems: ArrayList<ShortcutFactory> = ArrayList()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Runs on the main looper. Both screens receive the same list before it is cleared, so neither
     * may keep a reference to it.
     */
    private val clearPendingRunnable = Runnable {
        homeScreen.dispatch(pendingItems)
        allAppsScreen.dispatch(pendingItems)

        // Clear the list.
        pendingItems.clear()
    }
    lateinit var homeScreen: HomeScreen
    lateinit var allAppsScreen: AllAppsScreen
    var scrollLocked = false

    init {
        launcher.notificationRepository.addListener(this)
    }

    /**
     * Throws NullPointerException until initialize has set the first state.
     */
    val state: ButtonState get() = currentState!!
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
        currentState!!.exit()

        if (currentState!!.isVisible()) {
            currentState!!.hide()
        }

        currentState = launcherState
        launcher.getRootView().runAnimation()

        if (currentState!!.isVisible()) {
            currentState!!.show()
        }
        // The flag is cleared before enter, so the new state's enter may itself switch state
        // without tripping the check above.
        isTransitioning = false
        currentState!!.enter()
        launcher.activity?.showButtons(currentState!!)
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
            } else if (currentState!!.target === status.target) {
                return false
            }
        }

        transitionTo(status)
        return true
    }

    fun onPause() {
        currentState!!.pause()
    }

    fun moveItems(from: Int, to: Int) {
        itemList.notifyItemMoved(from, to)
    }

    override fun isDragEnabled(): Boolean {
        return currentState!!.allowsDrag()
    }

    fun onDismiss() {

    }

    val target: Target get() = currentState!!.target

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
    fun isCurrentState(status: ButtonState): Boolean {
        return currentState!! == status
    }

    /**
     * Switches to a [TransitionState]
     */
    fun switchToTransition(): Boolean {
        return switchState(TransitionState(launcher, null))
    }

    fun switchToHome(): Boolean {
        return switchState(homeScreen)
    }

    /**
     * Switches to a [SearchState] built on the home screen.
     */
    fun switchToSearch(): Boolean {
        return switchState(SearchState(launcher, homeScreen))
    }

    fun switchToHomeState(): Boolean {
        return switchState(HomeState(launcher))
    }

    fun forceSwitchToHome(): Boolean {
        // Forced, so this switches even while scrollLocked or when the target is unchanged.
        return switchState(homeScreen, true)
    }

    fun initialize() {
        // Order matters: allAppsScreen is built on homeScreen, and the change listeners are
        // registered only after both screens exist.
        this.currentState = IdleState(this.launcher)
        homeScreen = HomeScreen(launcher, itemList)
        allAppsScreen = AllAppsScreen(launcher, homeScreen)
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
        return currentState!!.canMove(from, to)
    }

    /**
     * Hands the back press to the current launcher screen
     */
    fun onBackPressed(): Boolean {
        return currentState!!.onBackPressed()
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
            if (item.getAppItem() == itemToRemove) {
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
        currentState!!.reset()
    }

    override fun onNotificationDismissed(notifyId: Long) {
        removeStaleNotification(notifyId)
    }

    override fun onNotificationUpdate(event: NotificationEvents.Update) {

    }

    override fun onStateChanged() {
        notifyAllChanged()
    }

    fun switchToAllApps(): Boolean {
        return switchState(allAppsScreen)
    }

    fun setItems(items: List<ItemTouchInfo>, shouldReset: Boolean) {
        itemList.setItems(items, shouldReset)
    }

    fun notifyAllChanged() {
        // The range spans the current state's item count, starting at position zero.
        itemList.notifyItemRangeChanged(0, currentState!!.items.size)
    }

    fun notifyRangeChanged(startPos: Int, size: Int) {
        itemList.notifyItemRangeChanged(startPos, size)
    }

    override fun onAppsChanged(added: List<AppItem>, updated: List<AppItem>, removed: List<AppItem>) {
        // The open drawer lists the apps anew.
        if (allAppsScreen.isShown()) allAppsScreen.reload()
        refreshItems()
    }

    fun refreshItems() {
        itemList.notifyDataSetChanged()
    }
}
