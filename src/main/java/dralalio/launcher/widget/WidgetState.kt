package dralalio.launcher.widget

import android.os.UserHandle
import app.purchase.ComponentKey
import dralalio.launcher.savesystem.Widget

/** A stored home widget: its Widget row, with the user its provider runs in. */
class WidgetState(row: Widget, user: UserHandle) {
    val position = row.id
    val refreshTime = row.timeStamp
    /** The widget's provider in its user. */
    val provider = ComponentKey(row.packageName, row.className, user)
    val key = provider.componentName()
    val widgetId = row.widgetId
    /** The width in percent of the home screen's. */
    val resizePercent = row.width
    val heightDp = row.height
    val flags = row.flags
    /** The alignment column: RESIZE_NONE or RESIZE_HORIZONTAL. */
    val resizeMode = row.alignment
    val title = row.label
    val category = row.normalizedLabel
}
