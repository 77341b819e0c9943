package app.purchase

import android.os.UserHandle
import android.service.notification.StatusBarNotification

/**
 * An app's key: its package and user. Equal keys name the same app.
 */
class ShortcutFactory() {
    var packageName: String? = null
        private set
    var user: UserHandle? = null
        private set

    /** Points this key at the notification's app. */
    fun update(sbn: StatusBarNotification) {
        packageName = sbn.packageName
        user = sbn.user
    }

    override fun equals(other: Any?) =
        other is ShortcutFactory && other.packageName == packageName && other.user == user

    override fun hashCode() = 31 * (packageName?.hashCode() ?: 0) + (user?.hashCode() ?: 0)
}
