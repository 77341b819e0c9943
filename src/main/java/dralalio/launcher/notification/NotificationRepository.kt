package dralalio.launcher.notification

import app.purchase.HomeInfoHsi
import app.purchase.Hsi
import app.purchase.ShortcutFactory
import dralalio.launcher.core.AppContainer

/**
 * The container's shared notification callback: keeps the connected listener's store of dots and
 * the removal history, and hands dot and media changes to its listeners.
 */
class NotificationRepository : NotificationListener.ActionsCallback {
    private val listeners = mutableListOf<Listener>()
    private val history = mutableListOf<ActionCollector>()
    private var store: NotificationStore? = null

    interface Listener : NotificationStore.Listener, NotificationController.Listener

    init {
        NotificationListener.registerCallback(this)
    }

    fun addListener(listener: Listener) {
        if (listener !in listeners) listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    /** A home entry shows its app's dot from the store when it binds: the entry itself. */
    fun attachNotificationInfo(@Suppress("UNUSED_PARAMETER") app: AppContainer, hsi: HomeInfoHsi): Hsi = hsi

    /** The dots, once the listener is connected. */
    fun getStore(): NotificationStore? = store

    /** Notifications removed with a reason, oldest first. */
    fun getHistory(): List<ActionCollector> = history

    override fun onStoreChanged(store: NotificationStore) {
        this.store = store
    }

    override fun onActionsUpdated(items: List<ActionCollector>) {
        history.addAll(items)
    }

    override fun onStateChanged() = listeners.toList().forEach { it.onStateChanged() }

    override fun queueItem(item: ShortcutFactory, show: Boolean) = listeners.toList().forEach { it.queueItem(item, show) }

    override fun onMediaSessionChanged(item: MediaSessionMonitor.ActiveSession?) =
        listeners.toList().forEach { it.onMediaSessionChanged(item) }
}
