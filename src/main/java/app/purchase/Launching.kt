package app.purchase

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.LauncherApps
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.core.AppContainer
import dralalio.launcher.dialog.ConfirmDialogPresenter
import dralalio.launcher.savesystem.Oc
import iteminfo.ItemInfo
import iteminfo.LaunchOrigin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Launch bookkeeping: each launch goes into the Oc table, and an app's launch count goes up. */
class ItemLauncher {
    fun launch(container: AppContainer, item: ItemInfo, origin: LaunchOrigin?) {
        val id = item.getItemId()
        // The smart sort puts the more launched apps first at once; the stored count follows.
        item.setSortOrder(item.getSortOrder() + 1)
        container.launch(Dispatchers.IO) {
            val launches = container.getDatabase().getLaunchDao()
            launches.recordLaunch(Oc(System.currentTimeMillis(), id.low, id.high, 0))
            if (id.high == 0) launches.countLaunch(id.low)
        }
    }
}

/** Starts an app's activities in any user profile. */
class AppLauncher(private val launcherApps: LauncherApps) {
    fun startMainActivity(key: ComponentKey, sourceBounds: Rect?, options: Bundle?) =
        launcherApps.startMainActivity(key.componentName(), key.user(), sourceBounds, options)

    fun showAppDetails(key: ComponentKey, bounds: Rect, options: Bundle?) =
        launcherApps.startAppDetailsActivity(key.componentName(), key.user(), bounds, options)
}

object LaunchErrorPopup {
    /** Shows under [anchor] that [item] can't be opened. */
    fun show(container: AppContainer, anchor: View, item: ItemInfo) {
        val text = TextView(anchor.context).apply {
            text = container.context.getString(R.string.launch_error_popup, item.title)
            setBackgroundColor(context.getColor(R.color.niagara_dark_blue))
            setTextColor(context.getColor(android.R.color.white))
        }
        PopupWindow(text, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
            .showAsDropDown(anchor)
    }
}

/** The screens a menu tile opens. Settings and the purchase screen are activities of their own. */
enum class LaunchTarget(val className: String?) {
    LAUNCH_SETTINGS("dralalio.launcher.settings.SettingsActivity"),
    LAUNCH_STREAM(null),
    LAUNCH_PRO_UPGRADE("dralalio.launcher.purchase.ui.PurchaseProActivity"),
}

class Navigator(app: AppComponent) {
    val router = Router(app)
}

class Router(private val app: AppComponent) {
    fun launch(target: LaunchTarget) {
        val className = target.className ?: return showStream()
        try {
            app.context.startActivity(Intent().setClassName(app.context, className).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
            Logger.showActivityNotFound(app.context)
        }
    }

    /** The stream: the titles of the stored posts, newest first. */
    private fun showStream() {
        app.launch {
            val titles = withContext(Dispatchers.IO) { app.getDatabase().postDao().titles() }
            app.dialogManager().showDialog(ConfirmDialogPresenter(app.context, true) {
                setTitleRes(R.string.title_stream)
                if (titles.isEmpty()) setMessageRes(R.string.stream_empty) else setMessage(titles.joinToString("\n"))
                setButtonRes(R.string.button_okay)
            })
        }
    }
}
