package app.purchase

import android.os.UserHandle
import android.service.notification.StatusBarNotification
import dralalio.launcher.core.AppComponent

/**
 * An app's key: its package and user. Equal keys name the same app. Made from an App row, it also
 * holds the row's label and id.
 */
class ShortcutFactory() {
    var label: String = ""
        private set
    var packageName: String = ""
        private set
    var user: UserHandle? = null
        private set
    var id = 0
        private set

    constructor(app: AppComponent, record: AppRecord) : this() {
        label = record.label()
        packageName = record.packageName()
        user = record.user()
        id = record.id()
    }

    /** A widget's key: its provider's package and user; the stored widget's time stamp is not part of it. */
    constructor(app: AppComponent, timeStamp: Long, provider: ComponentKey) : this() {
        packageName = provider.packageName()
        user = provider.user()
    }

    fun key(): Int = id

    /** Points this key at the notification's app. */
    fun update(sbn: StatusBarNotification) {
        packageName = sbn.packageName
        user = sbn.user
    }

    override fun equals(other: Any?) =
        other is ShortcutFactory && other.packageName == packageName && other.user == user

    override fun hashCode() = 31 * packageName.hashCode() + (user?.hashCode() ?: 0)
}
