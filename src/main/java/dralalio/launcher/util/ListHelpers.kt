package dralalio.launcher.util

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.util.ArraySet
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView

/** The list's item animator: added rows slide up by [slideDistance] as they fade in. */
open class BaseItemAnimator(private val slideDistance: Float) : DefaultItemAnimator() {
    override fun animateAdd(holder: RecyclerView.ViewHolder): Boolean {
        holder.itemView.translationY = slideDistance
        holder.itemView.animate().translationY(0f).setDuration(addDuration).start()
        return super.animateAdd(holder)
    }

    override fun onAddFinished(item: RecyclerView.ViewHolder) {
        item.itemView.translationY = 0f
    }
}

object BinarySearchUtil {
    /** A binary search's result as the index to insert at: a found index stays as it is. */
    fun toInsertionIndex(pos: Int) = if (pos < 0) -pos - 1 else pos
}

typealias CompactSet<T> = ArraySet<T>

/** The status bar's panels, opened through the status bar service (EXPAND_STATUS_BAR). */
object StatusBarUtils {
    fun expandStatusBar(context: Context) = expand(context, "expandNotificationsPanel")

    fun expand(context: Context, panel: String) {
        val service = context.getSystemService("statusbar") ?: return
        runCatching { service.javaClass.getMethod(panel).invoke(service) }
    }
}

object SystemActions {
    fun expandNotifications(context: Context) = StatusBarUtils.expandStatusBar(context)

    fun expandQuickSettings(context: Context) = StatusBarUtils.expand(context, "expandSettingsPanel")

    /** Locks at once where the app is a device admin; elsewhere nothing happens. */
    fun lockScreen(context: Context) {
        runCatching { context.getSystemService(DevicePolicyManager::class.java).lockNow() }
    }
}
