/*
 * A placeholder widget view that draws its deferred rounded background and drops every RemoteViews
 * update it receives.
 */
package dralalio.launcher.widget

import android.annotation.SuppressLint
import android.widget.RemoteViews
import dralalio.launcher.R
import dralalio.launcher.core.AppContainer

@SuppressLint("ViewConstructor")
class DeferredWidgetView(container: AppContainer) : BaseWidgetView(container) {
    init {
        // Clears the will-not-draw flag so this view's drawing is not skipped.
        setWillNotDraw(false)
        setBackgroundResource(R.drawable.box_rounded_widget_deferred)
    }

    /**
     * Remote view updates are ignored here.
     */
    override fun updateAppWidget(remoteViews: RemoteViews?) {}
}
