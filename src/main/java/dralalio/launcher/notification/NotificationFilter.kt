package dralalio.launcher.notification

import android.app.Notification

/**
 * Which notifications give no dot: those whose app or channel may not show a badge, those of a
 * suspended app, and group summaries (their children give the dot).
 */
class NotificationFilter(listener: NotificationListener) {

    fun isFiltered(action: ActionCollector): Boolean {
        val entry = action.entry()
        return !entry.canShowBadge || entry.isSuspended ||
            action.notification().notification.flags and Notification.FLAG_GROUP_SUMMARY != 0
    }

    /** The filter holds no registration. */
    fun release() = Unit
}
