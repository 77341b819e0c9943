package dralalio.launcher.notification

import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification

/**
 * The values of one notification's ranking, copied out when built: the listener refills one
 * Ranking object for every lookup.
 */
data class RankingEntry(
    val importance: Int,
    val canShowBadge: Boolean,
    val rank: Int,
    val isSuspended: Boolean,
    val channelId: String?,
    val category: String?,
    val shortcutId: String?
) {
    constructor(sbn: StatusBarNotification, ranking: NotificationListenerService.Ranking) : this(
        ranking.importance,
        ranking.canShowBadge(),
        ranking.rank,
        ranking.isSuspended,
        ranking.channel?.id,
        sbn.notification.category,
        sbn.notification.shortcutId
    )
}
