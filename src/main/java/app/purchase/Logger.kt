/*
 * Sends the app's errors and warnings to Android's log under the "Launcher" tag, and shows short
 * toasts for failures the user should see: a missing activity, a failed launch or a failed
 * uninstall.
 */
package app.purchase

import android.app.Activity
import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.annotation.StringRes
import dralalio.launcher.R

object Logger {

    fun showActivityNotFound(context: Context) {
        Toast.makeText(context, R.string.error_activity_not_found, Toast.LENGTH_SHORT).show()
    }

    fun reportException(context: Context, e: Exception) {
        Log.e("Launcher", "Error in ${context.packageName}", e)
    }

    fun showUninstallError(context: Context) = toast(context, R.string.error_uninstall)

    fun showLaunchError(context: Context) = toast(context, R.string.error_launch)

    fun logException(e: Throwable) = error(e)

    fun error(e: Throwable, message: String? = null) {
        Log.e("Launcher", message, e)
    }

    private fun toast(context: Context, @StringRes text: Int) = Toast.makeText(context, text, Toast.LENGTH_SHORT).show()

    fun w(format: String, vararg args: Any?) {
        // String.format uses the default locale, so numbers in the warning are written with that
        // locale's digits and separators.
        Log.w("Launcher", String.format(format, *args))
    }

    /** The purchase details were missing while online. */
    fun report(activity: Activity) {
        Log.w("Launcher", "No sku details on ${activity.localClassName}")
    }
}
