/*
 * Receives system notification, ranking and media-session callbacks, and keeps a NotificationStore
 * and a NotificationController matched to the posted notifications while dotsEnabled is set. Each
 * lifecycle and notification callback runs directly or is posted to the main-looper handler,
 * depending on DeviceFlags.callbacksOnMainThread, so these callbacks change the shared fields on
 * the main thread. Posts and removals are gathered into a batch keyed by notification key.
 * flushRunnable applies the batch FLUSH_DELAY ms after its first entry, and a pending batch of the
 * other kind is flushed first so that order is kept. A static ActionsCallback outlives
 * connections, is attached on connect, and receives ranking changes and queued removal records.
 */
package dralalio.launcher.notification

import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import dralalio.launcher.util.DeviceFlags
import dralalio.launcher.util.SwitchCaseException
import common.HistoryFeature
import app.purchase.ShortcutFactory
import common.logException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class NotificationListener : NotificationListenerService(), MediaSessionManager.OnActiveSessionsChangedListener, SharedPreferences.OnSharedPreferenceChangeListener {
    lateinit var controller: NotificationController
    private lateinit var filter: NotificationFilter
    private lateinit var context: Context
    lateinit var preferences: SharedPreferences

    /**
     * Main-looper handler that both the thread hop in the callbacks and the delayed batch flush
     * use.
     */
    val handler = Handler(Looper.getMainLooper())
    private val store = NotificationStore()
    /**
     * Reusable scratch key that findStored rewrites before each store lookup.
     */
    private val lookupKey = ShortcutFactory()
    /**
     * Batch of notifications waiting for flushRunnable, keyed by notification key. If the same key
     * is posted three times within the delay, only the last StatusBarNotification survives and
     * only that one is shown.
     */
    private val pendingNotifications = mutableMapOf<String, StatusBarNotification>()

    private var connected = false
    private var dotsEnabled = true
    private var rankingMapValue: NotificationListenerService.RankingMap? = null
    /**
     * Scratch Ranking that RankingMap.getRanking fills in. Its contents are only valid right after
     * a getRanking call that returned true.
     */
    private var rankingInfo = NotificationListenerService.Ranking()
    private var rankingUpdated = false
    /**
     * Kind of batch currently in pendingNotifications. Null means no batch and no flush is
     * scheduled.
     */
    private var pendingState: PendingState? = null
    /**
     * Removal records that are held back while no shared callback is set, and are delivered by
     * attachCallback.
     */
    private val pendingUpdates = mutableListOf<ActionCollector>()

    // Applies the batch of posted or removed notifications collected during the flush delay.
    private val flushRunnable = Runnable {
        // Callers only run this while a batch is pending. A null state here throws instead of
        // silently doing nothing.
        when (pendingState ?: throw SwitchCaseException(null as String?)) {
            PendingState.POSTED -> {
                for (notification in pendingNotifications.values) {
                    // matchesRanking fills rankingInfo for this key. Notifications absent from the
                    // latest ranking map are dropped from the batch.
                    if (!Companion.matchesRanking(notification, rankingMapValue, rankingInfo)) continue
                    val entry = RankingEntry(notification, rankingInfo)
                    val collector = ActionCollector(context, notification, entry)
                    if (connected) {
                        showActionFor(collector)
                    }
                }
            }
            PendingState.REMOVED -> {
                for (notification in pendingNotifications.values) {
                    if (connected) {
                        // Only notifications already in the store can be hidden. Unknown keys are
                        // skipped.
                        val collector = findStored(notification) ?: continue
                        hideActionFor(collector)
                    }
                }
            }
        }
        // Resetting state and map lets the next post or removal start a fresh batch and schedule a
        // new flush.
        pendingState = null
        pendingNotifications.clear()
    }

    override fun onCreate() {
        super.onCreate()
        // Both branches do the same setup. The else branch defers it to the main thread, so
        // lateinit fields are not ready until that message runs.
        if (DeviceFlags.callbacksOnMainThread) {
            context = applicationContext
            preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
            preferences.registerOnSharedPreferenceChangeListener(this)
            dotsEnabled = preferences.getBoolean("dralalio.launcher.key.NOTIFICATION_DOTS", true)
            controller = NotificationController(this)
            filter = NotificationFilter(this)
        } else handler.post {
            context = applicationContext
            preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
            preferences.registerOnSharedPreferenceChangeListener(this)
            dotsEnabled = preferences.getBoolean("dralalio.launcher.key.NOTIFICATION_DOTS", true)
            controller = NotificationController(this)
            filter = NotificationFilter(this)
        }
    }

    /**
     * Teardown mirrors onCreate and uses the same thread choice.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (DeviceFlags.callbacksOnMainThread) {
            preferences.unregisterOnSharedPreferenceChangeListener(this)
            filter.release()
        } else handler.post {
            preferences.unregisterOnSharedPreferenceChangeListener(this)
            filter.release()
        }
    }

    override fun onListenerConnected() {
        super.onListenerConnected()
        if (DeviceFlags.callbacksOnMainThread) {
            // Publishing the instance lets registerCallback attach to this listener. An already
            // registered shared callback is given the current store and then attached.
            instance = this@NotificationListener
            connected = true
            // reloadActive replays every active notification through the batch path, so they
            // appear in the store after the flush delay, not immediately.
            controller.reload()
            reloadActive()
            getSharedCallback()?.let { actionsCallback ->
                actionsCallback.onStoreChanged(getStore())
                attachCallback(actionsCallback)
            }
        } else handler.post {
            instance = this@NotificationListener
            connected = true
            controller.reload()
            reloadActive()
            getSharedCallback()?.let { actionsCallback ->
                actionsCallback.onStoreChanged(getStore())
                attachCallback(actionsCallback)
            }
        }
    }

    override fun onListenerDisconnected() {
        super.onListenerDisconnected()
        if (DeviceFlags.callbacksOnMainThread) {
            instance = null
            connected = false
            store.clear()
            controller.reloadOnDisconnect()
        } else handler.post {
            // The shared callback is kept, so a later reconnect can attach it again.
            instance = null
            connected = false
            store.clear()
            controller.reloadOnDisconnect()
        }
    }

    override fun onNotificationPosted(notification: StatusBarNotification?, rankingMap: NotificationListenerService.RankingMap?) {
        super.onNotificationPosted(notification, rankingMap)
        // Notifications that arrive without a ranking map are ignored.
        if (notification == null || rankingMap == null) return
        if (DeviceFlags.callbacksOnMainThread) postNotification(notification, rankingMap) else handler.post {
            postNotification(notification, rankingMap)
        }
    }

    override fun onNotificationRemoved(notification: StatusBarNotification?, rankingMap: NotificationListenerService.RankingMap?) {
        super.onNotificationRemoved(notification, rankingMap)
        if (notification == null) return
        // This overload and the one with a reason split removals on hasRemovalReason, so each
        // removal is handled by exactly one of them.
        if (!DeviceFlags.hasRemovalReason) {
            if (DeviceFlags.callbacksOnMainThread) notifyRemoved(notification, null) else handler.post {
                notifyRemoved(notification, null)
            }
        }
    }

    override fun onNotificationRemoved(notification: StatusBarNotification?, rankingMap: NotificationListenerService.RankingMap?, reason: Int) {
        super.onNotificationRemoved(notification, rankingMap, reason)
        if (notification == null || !DeviceFlags.hasRemovalReason) return
        if (DeviceFlags.callbacksOnMainThread) notifyRemoved(notification, reason) else handler.post {
            notifyRemoved(notification, reason)
        }
    }

    override fun onNotificationRankingUpdate(rankingMap: NotificationListenerService.RankingMap?) {
        super.onNotificationRankingUpdate(rankingMap)
        // Ranking is only applied to the store while a shared callback exists. Otherwise
        // rankingUpdated stays true until attachCallback processes it.
        if (rankingMap == null) return
        if (DeviceFlags.callbacksOnMainThread) {
            rankingMapValue = rankingMap
            rankingUpdated = true
            if (getSharedCallback() != null) {
                processRankingUpdate()
            }
        } else handler.post {
            rankingMapValue = rankingMap
            rankingUpdated = true
            if (getSharedCallback() != null) {
                processRankingUpdate()
            }
        }
    }

    override fun onActiveSessionsChanged(sessions: MutableList<MediaController>?) {
        if (DeviceFlags.callbacksOnMainThread) controller.onSessionsChanged(sessions.orEmpty()) else handler.post {
            controller.onSessionsChanged(sessions.orEmpty())
        }
    }

    /**
     * Only the dots key matters. Turning dots off makes reloadActive clear the store and leave it
     * empty, and turning them on rebuilds it from the active notifications.
     */
    override fun onSharedPreferenceChanged(prefs: SharedPreferences?, key: String?) {
        when (key) {
            "dralalio.launcher.key.NOTIFICATION_DOTS" -> {
                dotsEnabled = preferences.getBoolean("dralalio.launcher.key.NOTIFICATION_DOTS", true)
                reloadActive()
            }
        }
    }

    /**
     * Store and controller are wired before the ranking pass, so its showAction calls reach this
     * callback. The queued removals are copied before the list is cleared, so the callback keeps
     * its own list.
     */
    private fun attachCallback(actionsCallback: ActionsCallback) {
        store.setCallback(actionsCallback)
        controller.setCallback(actionsCallback)
        processRankingUpdate()
        if (pendingUpdates.isNotEmpty()) {
            actionsCallback.onActionsUpdated(ArrayList(pendingUpdates))
            pendingUpdates.clear()
        }
    }

    private fun detachCallback() {
        store.setCallback(null)
        controller.setCallback(null)
    }

    fun getStore(): NotificationStore = store

    fun getMediaMonitor(): MediaSessionMonitor = controller.getMediaMonitor()

    /**
     * The snapshot is copied so the background loop never walks the live list. No state found for
     * target means nothing to do.
     */
    suspend fun addCustomSmartActions(target: ShortcutFactory) {
        val trackingSnapshot = ArrayList(store.getState(target)?.items() ?: return)
        // toUpdateOrNull runs on the Default dispatcher, and only non-null results are kept.
        val updates = withContext(Dispatchers.Default) {
            val result = mutableListOf<ActionCollector>()
            for (item in trackingSnapshot) {
                item.toUpdateOrNull()?.let(result::add)
            }
            result
        }
        if (updates.isEmpty()) return
        // The store is read again after the suspension because items may have been removed
        // meanwhile. Only updates that the live list still contains, by equals, are added and
        // shown.
        val live = store.getState(target)?.items() ?: return
        if (!dotsEnabled) return
        for (item in updates) {
            if (live.contains(item)) {
                store.addItem(item)
                controller.showAction(item, true)
            }
        }
    }

    /**
     * For a non-ongoing action with a tag, an ongoing notification with the same tag found by
     * findDuplicate is also cancelled. Any exception hides the action locally and is logged. The
     * result is true in every case.
     */
    internal fun cancelNotificationFor(action: ActionCollector): Boolean {
        try {
            if (!action.isOngoing()) {
                if (action.tag() != null) {
                    findDuplicate(action)?.let {
                        cancelNotification(it.key())
                    }
                }
            }
            cancelNotification(action.key())
        } catch (error: Exception) {
            hideActionFor(action)
            logException(error)
        }
        return true
    }

    /**
     * The store is emptied first, so turning dots off or failing to read the active notifications
     * both leave it empty.
     */
    private fun reloadActive() {
        store.clear()
        if (!dotsEnabled) return
        val active = fetchActiveNotifications() ?: return
        val currentRanking = getCurrentRanking()
        for (item in active) {
            postNotification(item, currentRanking)
        }
    }

    internal fun matchesCurrent(candidate: StatusBarNotification, currentInfo: NotificationListenerService.Ranking): Boolean {
        return Companion.matchesRanking(candidate, currentRanking, currentInfo)
    }

    /**
     * The latest map is kept for flushRunnable's ranking check. A pending removal batch is applied
     * first, so a remove followed by a repost of the same key is not reordered.
     */
    private fun postNotification(notification: StatusBarNotification, rankingMap: NotificationListenerService.RankingMap) {
        rankingMapValue = rankingMap
        if (pendingState == PendingState.REMOVED) {
            flushNow()
        }
        // Only the first entry of a batch schedules the flush. Later entries join it within the
        // same delay.
        if (pendingNotifications.isEmpty()) {
            pendingState = PendingState.POSTED
            handler.postDelayed(flushRunnable, FLUSH_DELAY)
        }
        pendingNotifications[notification.key] = notification
    }

    /**
     * Cancels the scheduled run so the batch is not applied a second time after this synchronous
     * run.
     */
    private fun flushNow() {
        handler.removeCallbacks(flushRunnable)
        flushRunnable.run()
    }

    private fun processRankingUpdate() {
        // Runs only when a ranking update is outstanding and dots are on. A null map returns early
        // and leaves rankingUpdated set.
        if (rankingUpdated && dotsEnabled) {
            val currentRanking = rankingMapValue ?: return
            // A pending batch is flushed first, so the store includes it before rankings are
            // compared.
            if (pendingState != null) {
                flushNow()
            }
            val updates = mutableListOf<ActionCollector>()
            val snapshot = store.items()
            for (item in snapshot) {
                for (collector in item.items()) {
                    // Because of short-circuit evaluation, the entries are only compared when
                    // getRanking found the key and filled rankingInfo. Unchanged or unknown keys
                    // produce no update.
                    val changed = currentRanking.getRanking(collector.key(), rankingInfo) && collector.entry() != RankingEntry(collector.notification(), rankingInfo)
                    if (!changed) continue
                    updates.add(ActionCollector(collector, RankingEntry(collector.notification(), rankingInfo)))
                }
            }
            // Updates are collected first and shown afterwards, so store.addItem is not called
            // while store.items() is being walked.
            for (update in updates) {
                showActionFor(update)
            }
            rankingUpdated = false
        }
    }

    private fun notifyRemoved(notification: StatusBarNotification, reason: Int?) {
        // A pending post batch is applied first, so a notification that is posted and then removed
        // is found in the store.
        if (pendingState == PendingState.POSTED) {
            flushNow()
        }
        // The removal reason is recorded before the batch flush removes the item from the store,
        // because findStored looks the item up in the store.
        reason?.let { recordUpdate(notification, it) }
        // The removal batch is scheduled the same way as posts in postNotification.
        if (pendingNotifications.isEmpty()) {
            pendingState = PendingState.REMOVED
            handler.postDelayed(flushRunnable, FLUSH_DELAY)
        }
        pendingNotifications[notification.key] = notification
    }

    private fun recordUpdate(notification: StatusBarNotification, reason: Int) {
        // Records are only made when HistoryFeature is on and the notification is still in the
        // store.
        if (!HistoryFeature.isEnabled()) return
        val tracked = findStored(notification) ?: return
        tracked.setRemovalReason(reason)
        tracked.setTimestamp(System.currentTimeMillis())
        pendingUpdates.add(tracked)
        // With a shared callback, every queued record, including older ones, is delivered together
        // and the queue is emptied. Without one, the records wait for attachCallback.
        callback?.let {
            it.onActionsUpdated(ArrayList(pendingUpdates))
            pendingUpdates.clear()
        }
    }

    private fun showActionFor(action: ActionCollector) {
        if (!dotsEnabled) return
        // Filtered actions never reach the store or the controller.
        if (filter.isFiltered(action)) return
        store.addItem(action)
        controller.showAction(action, true)
    }

    private fun hideActionFor(action: ActionCollector) {
        // With dots off nothing is removed, and the store is already emptied by reloadActive.
        if (!dotsEnabled) return
        store.removeItem(action)
        controller.showAction(action, false)
    }

    private fun findStored(notification: StatusBarNotification): ActionCollector? {
        // lookupKey is reused for every lookup. It is updated to this notification before the store
        // is queried.
        lookupKey.update(notification)
        val state = store.getState(lookupKey) ?: return null
        val key = notification.key
        // The hash is computed once and passed with the key to each matchesKey comparison.
        val keyHash = key.hashCode()
        for (collector in state.items()) {
            if (collector.matchesKey(key, keyHash)) return collector
        }
        return null
    }

    /**
     * Finds an ongoing item with the same tag as action in the same store state. Example: if the
     * state holds ongoing A with tag t and action B with tag t, the result is A. If it also holds
     * another non-ongoing item C with tag t, the result is null.
     */
    private fun findDuplicate(action: ActionCollector): ActionCollector? {
        val state = store.getState(action.storeKey()) ?: return null
        // A state with a single item can only contain the action itself.
        if (state.items().size == 1) return null
        var candidate: ActionCollector? = null
        for (item in state.items()) {
            if (action.tag() != item.tag()) continue
            if (item.isOngoing()) {
                if (candidate == null) {
                    candidate = item
                }
                continue
            }
            // A second non-ongoing item with the same tag makes the match ambiguous, so no
            // duplicate is returned.
            if (action != item) return null
        }
        return candidate
    }

    private fun fetchActiveNotifications(): Array<StatusBarNotification>? {
        return try {
            activeNotifications
        } catch (ignored: SecurityException) {
            null
        } catch (ignored: OutOfMemoryError) {
            null
        } catch (error: Exception) {
            logException(error)
            null
        }
    }

    companion object {
        /**
         * Delay in milliseconds between the first entry of a batch and flushRunnable.
         */
        private const val FLUSH_DELAY = 250L

        /**
         * Connected listener, set on connect and cleared on disconnect. The shared callback is
         * static so that it survives reconnects.
         */
        private var instance: NotificationListener? = null
        private var callback: ActionsCallback? = null

        fun getInstance(): NotificationListener? = instance

        fun setInstance(listener: NotificationListener?) {
            instance = listener
        }

        fun getSharedCallback(): ActionsCallback? = callback

        fun setSharedCallback(actionsCallback: ActionsCallback?) {
            callback = actionsCallback
        }

        internal fun createComponentName(context: Context): ComponentName {
            return ComponentName(context, NotificationListener::class.java)
        }

        /**
         * Stores the callback for future connections and attaches it at once if a listener is
         * connected.
         */
        internal fun registerCallback(actionsCallback: ActionsCallback) {
            callback = actionsCallback
            getInstance()?.attachCallback(actionsCallback)
        }

        /**
         * Clears the shared callback and detaches it from the connected listener, if there is one.
         */
        internal fun unregisterCallback() {
            callback = null
            getInstance()?.detachCallback()
        }

        /**
         * Returns false when the map is null or does not hold the key. When it returns true,
         * currentInfo has been filled with the key's ranking.
         */
        fun matchesRanking(candidate: StatusBarNotification, rankingMap: NotificationListenerService.RankingMap?, currentInfo: NotificationListenerService.Ranking): Boolean {
            if (rankingMap == null) return false
            return rankingMap.getRanking(candidate.key, currentInfo)
        }
    }

    enum class PendingState {
        POSTED,
        REMOVED
    }

    /**
     * Joins the store and controller listeners. onStoreChanged is called with the current store
     * when the listener connects, and onActionsUpdated receives batches of removal records.
     */
    interface ActionsCallback : NotificationStore.Listener, NotificationController.Listener {
        fun onStoreChanged(store: NotificationStore)
        fun onActionsUpdated(items: List<ActionCollector>)
    }

}
