/*
 * Asks for one runtime permission at a time and suspends the caller until the home activity hands
 * the answer back. request parks its continuation in a single slot, and onRequestPermissionsResult
 * resumes and clears it, so both calls must reach this same instance. showRationale stands apart
 * and only opens a dialog.
 */
package dralalio.launcher.core

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.annotation.StringRes
import common.PermissionResult
import dralalio.launcher.R
import dralalio.launcher.dialog.ConfirmDialogPresenter
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/** Runtime permissions: asks through the home activity and explains a refused one. */
class Permissions(private val app: AppContainer) {
    /**
     * Holds at most one waiting request. A new request cancels the one before it, so the earlier
     * caller gets a cancellation instead of a result.
     */
    private var pending: CancellableContinuation<PermissionResult>? = null

    /** Asks for the permission unless it is held; without the home activity it counts as denied. */
    suspend fun request(permission: String): PermissionResult {
        if (app.context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            return PermissionResult.GRANTED
        }
        val activity = app.activity ?: return PermissionResult.DENIED
        return suspendCancellableCoroutine { cont ->
            pending?.cancel()
            pending = cont
            activity.requestPermissions(arrayOf(permission), REQUEST_CODE)
        }
    }

    /** The home activity's permission result. */
    fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permissions: Array<out String>, results: IntArray) {
        if (requestCode != REQUEST_CODE) return
        // A result with no waiting request is dropped. Clearing the slot before resuming keeps a
        // repeated result from resuming twice.
        val cont = pending ?: return
        pending = null
        cont.resume(when {
            results.firstOrNull() == PackageManager.PERMISSION_GRANTED -> PermissionResult.GRANTED
            // A refused permission for which a rationale can still be shown is a plain denial.
            // Anything else, including an empty results array, is DENIED_FOREVER.
            permissions.isNotEmpty() && activity.shouldShowRequestPermissionRationale(permissions[0]) -> PermissionResult.DENIED
            else -> PermissionResult.DENIED_FOREVER
        })
    }

    /** Explains why the permission is needed and offers the app's settings to grant it. */
    fun showRationale(launcher: Launcher, permission: String, @StringRes message: Int) {
        val context = launcher.context
        launcher.dialogManager().showDialog(ConfirmDialogPresenter(context, true) {
            setTitleRes(R.string.dialog_permission_required)
            setMessageRes(message)
            setButtonRes(R.string.button_app_settings, R.string.button_cancel) { _, _ ->
                context.startActivity(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
        })
    }

    companion object {
        /**
         * Lets results for other request codes from the same activity be ignored.
         */
        const val REQUEST_CODE = 5402
    }
}
