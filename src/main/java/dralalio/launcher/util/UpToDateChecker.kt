/*
 * Checks whether HOME resolves to this app and opens the system's home app settings so the user
 * can pick one.
 */
package dralalio.launcher.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import app.purchase.Logger
import dralalio.launcher.core.AppContainer

object UpToDateChecker {
    /** Whether HOME opens this app. */
    fun isDefaultLauncher(context: Context): Boolean {
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        // A null resolution, or one that resolves to another package, gives false.
        return context.packageManager.resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY)
            ?.activityInfo?.packageName == context.packageName
    }

    /** Opens the choice of the home app. */
    fun startDefaultLauncherListener(container: AppContainer) {
        val context = container.context
        try {
            // The container's context is not an activity, so NEW_TASK is needed, and a device
            // without this settings screen gets the not-found message instead.
            context.startActivity(Intent(Settings.ACTION_HOME_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
            Logger.showActivityNotFound(context)
        }
    }
}
