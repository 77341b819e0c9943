package dralalio.launcher.notification

import android.content.Context
import android.service.notification.StatusBarNotification
import app.purchase.ShortcutFactory

/**
 * One notification as dots and history see it: the notification, its ranking values, its actions'
 * titles and, once removed, the removal reason and time. Equal when the notification keys are.
 */
class ActionCollector(
    private val context: Context,
    private val sbn: StatusBarNotification,
    private val entry: RankingEntry
) {
    private val actions: List<CharSequence?> = sbn.notification.actions.orEmpty().map { it.title }

    var removedReason = 0
        private set
    var removedTime = 0L
        private set

    /** The same notification under a new ranking. */
    constructor(previous: ActionCollector, entry: RankingEntry) : this(previous.context, previous.sbn, entry)

    /** Reads the actions again; the rebuilt item, or null when they are unchanged. */
    fun toUpdateOrNull(): ActionCollector? = ActionCollector(context, sbn, entry).takeIf { it.actions != actions }

    fun key(): String = sbn.key

    fun tag(): String? = sbn.tag

    fun isOngoing() = sbn.isOngoing

    fun entry() = entry

    fun notification() = sbn

    /** Stores the removal reason (a NotificationListenerService.REASON_ value). */
    fun setRemovalReason(reason: Int) {
        removedReason = reason
    }

    /** Stores the removal time. */
    fun setTimestamp(time: Long) {
        removedTime = time
    }

    fun matchesKey(key: String, keyHash: Int) = keyHash == sbn.key.hashCode() && key == sbn.key

    /** The key of the app the notification belongs to. */
    fun storeKey() = ShortcutFactory().apply { update(sbn) }

    override fun equals(other: Any?) = other is ActionCollector && other.sbn.key == sbn.key

    override fun hashCode() = sbn.key.hashCode()
}
