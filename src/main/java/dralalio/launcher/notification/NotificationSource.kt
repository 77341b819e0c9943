package dralalio.launcher.notification

/** Where the main list hears of notifications: the repository's notices, and single ones. */
object NotificationSource {
    interface Listener : NotificationRepository.Listener {
        fun onNotificationDismissed(notifyId: Long) {}

        fun onNotificationUpdate(event: NotificationEvents.Update) {}
    }
}

object NotificationEvents {
    class Update
}

/** A list row that shows a notification. */
interface NotificationItem {
    fun getNotificationState(): State

    interface State {
        fun isExpired(id: Long): Boolean
    }
}
