package iteminfo

import android.graphics.drawable.Drawable
import app.purchase.ItemTouchInfo
import app.purchase.PackedCoordinates

/** What a tile shows of an item: its title and its icon, loaded lazily. */
interface DisplayItem {
    var displayIcon: Drawable?
    val displayTitle: String

    fun isIconLoaded(): Boolean

    fun isPlaceholder(): Boolean

    fun getIcon(): Drawable?
}

/** An item's id: low is its row id, high its kind (0 app, 1 widget, 2 shortcut-log entry). */
typealias InfoId = PackedCoordinates

/** The list row an item was opened from. */
typealias LaunchOrigin = ItemTouchInfo
