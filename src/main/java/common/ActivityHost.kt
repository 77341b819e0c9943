package common

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.util.Log
import androidx.annotation.FontRes
import androidx.core.content.res.ResourcesCompat
import dralalio.launcher.core.AppContainer

/** The home activity as the parts see it: it starts activities for them, hands them the results, and reloads its UI. */
class ActivityHost(private val container: AppContainer) {
    interface ResultListener {
        /** True when the listener took the result. */
        fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean

        fun onPermissionResult(activity: Activity, requestCode: Int, permissions: String, grantResults: Boolean): Boolean
    }

    inner class Ui {
        /** Builds the home activity anew, so its views take the current settings. */
        fun reload() {
            container.activity?.recreate()
        }
    }

    val ui = Ui()
    private val listeners = ArrayList<ResultListener>()

    fun addResultListener(listener: ResultListener) {
        listeners += listener
    }

    fun startActivityForResult(intent: Intent, requestCode: Int) {
        container.activity?.startActivityForResult(intent, requestCode)
    }

    /** Hands a result to the listeners until one takes it. */
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean =
        listeners.any { it.onActivityResult(activity, requestCode, resultCode, data) }
}

/** Whether this user has the pro licence. */
fun interface License {
    fun isPro(): Boolean
}

/** What the launcher keeps about its user: the licence. */
class LauncherStorage(val license: License)

object FontResources {
    /** The app's font [id]; the default typeface when it can't be loaded. */
    fun getFont(context: Context, @FontRes id: Int): Typeface = ResourcesCompat.getFont(context, id) ?: Typeface.DEFAULT
}

fun Throwable.warning() {
    Log.w("Launcher", message, this)
}
