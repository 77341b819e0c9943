package app.purchase

import android.content.Context
import androidx.annotation.DimenRes

object DimensionUtils {
    fun getDimension(context: Context, @DimenRes id: Int) = context.resources.getDimension(id)
}

/** Stable ids of the list rows. */
object Hashes {
    fun hashOf(value: Any) = value.toString().hashCode().toLong()
}

object ItemIds {
    fun idOf(item: AppItem) = item.getItemId().packed().toLong()
}

object StableKey {
    /** Apart from [ItemIds.idOf], for an item listed twice. */
    fun singleDimensionStableKey(item: AppListItem) = ItemIds.idOf(item) + (1L shl 32)
}

/** The app model that the select-apps screens list: an item. */
typealias AppListItem = AppItem

fun Throwable.reportError(context: Context) = Logger.error(this, "in ${context.packageName}")
