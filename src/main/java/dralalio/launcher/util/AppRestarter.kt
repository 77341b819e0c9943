package dralalio.launcher.util

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Process
import dralalio.launcher.ui.HomeActivity

/** Whether a change needs the app started anew, and whether that is held back for now. */
object RuntimeFlags {
    var restartRequired = false
    var restartSuppressed = false
}

/** Starts the app anew: the home activity in a new task, then this process ends. */
object AppRestarter {
    fun restart(context: Context) {
        context.startActivity(Intent.makeRestartActivityTask(ComponentName(context, HomeActivity::class.java)))
        Process.killProcess(Process.myPid())
    }
}
