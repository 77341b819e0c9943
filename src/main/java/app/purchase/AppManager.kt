/*
 * Keeps a pending flag on each registered listener in step with app changes reported by the apps
 * provider. The manager registers itself with the provider on construction. Each matching add,
 * update or removal launches a coroutine on launcher, which checks the launch table on the IO
 * dispatcher before setting or clearing the flag. Presenter events are forwarded unchanged.
 */
package app.purchase

import android.graphics.Rect
import android.os.Bundle
import dralalio.launcher.core.Launcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppManager(
    val launcher: Launcher,
    private val presenter: AppPresenter
) : AppsChangeListener {
    companion object

    private val appListeners = ArrayList<AppInstalledListener>()

    init {
        // Registration happens in init, so onAppsChanged can arrive before start() is called.
        launcher.getAppsProvider().addListener(this)
    }

    // Contextual profiles: the profiles' table and the lookup of their apps.
    val profileRepository get() = launcher.getDatabase().profileRepository()
    val itemLookup get() = launcher.getAppsProvider()

    fun start() {
        AppLoader(launcher, presenter)
    }

    fun addAppInstalledListener(listener: AppInstalledListener) {
        appListeners.add(listener)
        // A listener added after its package is already recorded becomes pending without waiting
        // for a change event.
        launcher.launch {
            if (checkAppExists(listener.packageName)) {
                listener.markPending()
            }
        }
    }

    override fun onAppsChanged(added: List<AppItem>, updated: List<AppItem>, removed: List<AppItem>) {
        (added + updated).forEach { item ->
            if (item.getHighId() != 0) {
                // Only items whose high id is zero are considered; any other item is skipped.
                return@forEach
            }

            // For added or updated items, only non-pending listeners with the same package are
            // checked again.
            appListeners.forEach { listener ->
                if (item.appPackage() == listener.packageName && !listener.isPending) {
                    // The check runs asynchronously, so the flag changes after onAppsChanged
                    // returns, and repeated items can queue repeated checks.
                    launcher.launch {
                        if (checkAppExists(listener.packageName)) {
                            listener.markPending()
                        }
                    }
                }
            }
        }

        // Removed items only re-check pending listeners, clearing them once the package is no
        // longer found.
        removed.forEach { item ->
            if (item.getHighId() != 0) {
                return@forEach
            }

            appListeners.forEach { listener ->
                if (item.appPackage() == listener.packageName && listener.isPending) {
                    launcher.launch {
                        if (!checkAppExists(listener.packageName)) {
                            listener.clearPending()
                        }
                    }
                }
            }
        }
    }

    fun dispatchAppEvent(info: AppWidgetInfo, itemRect: Rect, extras: Bundle) {
        presenter.onAppEvent(info, itemRect, extras)
    }

    fun dispatchAppWidget(info: AppWidgetInfo, itemRect: Rect, extras: Bundle) {
        presenter.onBoundsChanged(info, itemRect, extras)
    }

    // launches within the last three days, read off the main thread
    suspend fun getRecentLaunchIds(): List<Int> = withContext(Dispatchers.IO) {
        // The cutoff is the current time minus 259,200,000 ms, which is 3 × 86,400,000 ms; 5 is
        // passed to getIds unchanged.
        launcher.getDatabase().getLaunchDao().getIds(System.currentTimeMillis() - 259_200_000L, 5)
    }

    private suspend fun checkAppExists(packageName: String): Boolean {
        return withContext(Dispatchers.IO) {
            launcher.getDatabase().getLaunchDao().hasPackage(packageName)
        }
    }

    /**
     * The pending flag starts false, and an override of markPending or clearPending updates it
     * only if it calls super.
     */
    open class AppInstalledListener(val packageName: String) {
        private var pending: Boolean = false

        val isPending: Boolean
            get() = pending

        open fun markPending() {
            pending = true
        }

        open fun clearPending() {
            pending = false
        }
    }
}
