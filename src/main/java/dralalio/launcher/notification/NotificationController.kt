package dralalio.launcher.notification

import android.content.Context
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import app.purchase.ShortcutFactory

/**
 * The listener's link to the app: tells the shared callback which app gained or lost a dot, and
 * follows the media sessions while the listener is connected.
 */
class NotificationController(private val listener: NotificationListener) {
    private var callback: Listener? = null
    private val mediaMonitor = MediaSessionMonitor(listener.handler) { callback?.onMediaSessionChanged(it) }
    private val sessionManager by lazy {
        listener.applicationContext.getSystemService(Context.MEDIA_SESSION_SERVICE) as MediaSessionManager
    }

    interface Listener {
        /** The app gained (show) or lost a notification with a dot. */
        fun queueItem(item: ShortcutFactory, show: Boolean) {}

        /** The playing media session changed; null when none plays. */
        fun onMediaSessionChanged(item: MediaSessionMonitor.ActiveSession?) {}
    }

    fun getMediaMonitor() = mediaMonitor

    fun setCallback(listener: Listener?) {
        callback = listener
    }

    /** On connect: follows the active media sessions, which only a connected listener may read. */
    fun reload() {
        val component = NotificationListener.createComponentName(listener)
        sessionManager.addOnActiveSessionsChangedListener(listener, component, listener.handler)
        onSessionsChanged(sessionManager.getActiveSessions(component))
    }

    fun reloadOnDisconnect() {
        sessionManager.removeOnActiveSessionsChangedListener(listener)
        onSessionsChanged(emptyList())
    }

    fun onSessionsChanged(sessions: List<MediaController>) = mediaMonitor.setSessions(sessions)

    fun showAction(action: ActionCollector, show: Boolean) {
        callback?.queueItem(action.storeKey(), show)
    }
}
