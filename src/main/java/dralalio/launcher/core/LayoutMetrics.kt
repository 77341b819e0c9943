package dralalio.launcher.core

import android.content.Context
import dralalio.launcher.R

/** The container's layout measures that the home widget reads. */
class LayoutMetrics(context: Context) {
    /** The width the list's scrollbar takes beside the home widget, in px. */
    val scrollbarWidth = context.resources.getDimensionPixelSize(R.dimen.scrollbar_width)
}
