package dralalio.launcher.widget

import android.appwidget.AppWidgetHost
import android.appwidget.AppWidgetHostView
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.Context
import android.content.Intent
import android.os.Process
import app.purchase.AppLoader
import dralalio.launcher.core.AppContainer
import dralalio.launcher.savesystem.Widget
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The views the widget host makes, built with the container's context. */
open class BaseWidgetView(container: AppContainer) : AppWidgetHostView(container.context)

/**
 * The container's app-widget host: it gives out widget ids and makes the widget views, a
 * placeholder while the provider is missing. Its [homeWidget] holds the widget the home screen shows.
 */
class WidgetHost(private val container: AppContainer) : AppWidgetHost(container.context, HOST_ID) {
    val homeWidget = HomeWidget(container, this)
    private var pendingBind: Pair<Int, AppWidgetProviderInfo>? = null

    override fun onCreateView(context: Context, appWidgetId: Int, appWidget: AppWidgetProviderInfo?): AppWidgetHostView =
        if (appWidget == null) DeferredWidgetView(container) else BaseWidgetView(container)

    /** Binds a new widget of the provider; without the user's leave yet, the system's bind screen asks first. */
    fun bind(info: AppWidgetProviderInfo) {
        val id = allocateAppWidgetId()
        if (AppWidgetManager.getInstance(container.context).bindAppWidgetIdIfAllowed(id, info.provider)) {
            homeWidget.createWidget(id, info)
            return
        }
        pendingBind = id to info
        container.activity?.startActivityForResult(Intent(AppWidgetManager.ACTION_APPWIDGET_BIND)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, info.provider), REQUEST_BIND)
    }

    /** The bind screen's answer for the widget [bind] asked about. */
    fun onBindResult(allowed: Boolean) {
        val (id, info) = pendingBind ?: return
        pendingBind = null
        if (allowed) homeWidget.createWidget(id, info) else deleteAppWidgetId(id)
    }

    companion object {
        const val HOST_ID = 1024
        const val REQUEST_BIND = 5405
    }
}

/** The widget the home screen shows, stored in the Widget table. */
class HomeWidget(private val container: AppContainer, private val host: AppWidgetHost) {
    var widget: WidgetItem? = null
        private set

    /** Stores a newly bound widget at the full width and the provider's height, and sets it. */
    fun createWidget(id: Int, info: AppWidgetProviderInfo) {
        val label = info.loadLabel(container.context.packageManager)
        val user = Process.myUserHandle()
        val heightDp = (info.minHeight / container.context.resources.displayMetrics.density).toInt()
        val row = Widget(id, info.provider.packageName, info.provider.className, container.userHelper().serialOf(user),
            System.currentTimeMillis(), id, 100, heightDp, info.resizeMode and AppWidgetProviderInfo.RESIZE_HORIZONTAL,
            label, AppLoader.normalize(label), 0)
        val item = WidgetItem(container, WidgetState(row, user))
        item.applyProviderInfo(info)
        container.launch {
            withContext(Dispatchers.IO) { container.database.widgetDao().insert(row) }
            setPendingWidget(item)
        }
    }

    /** At start: the stored widget, sized by its provider, becomes the home widget. */
    fun load() {
        container.launch {
            val row = withContext(Dispatchers.IO) { container.database.widgetDao().get() } ?: return@launch
            val item = WidgetItem(container, WidgetState(row, container.userHelper().userOf(row.user) ?: return@launch))
            AppWidgetManager.getInstance(container.context).getAppWidgetInfo(row.widgetId)?.let(item::applyProviderInfo)
            setPendingWidget(item)
        }
    }

    /** Sets the home widget; the one it replaces is deleted with its row, so null removes the widget. */
    fun setPendingWidget(item: WidgetItem?) {
        val old = widget
        widget = item
        container.appGroups.getWidgetGroup().onWidgetReplaced(old, item)
        if (old == null || old == item) return
        host.deleteAppWidgetId(old.widgetId)
        container.launch(Dispatchers.IO) { container.database.widgetDao().delete(old.getItemId().low) }
    }
}
