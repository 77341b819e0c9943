package dralalio.launcher.core

import dralalio.launcher.ui.LauncherActivity
import java.lang.ref.WeakReference

/** Runs work that needs the home activity: now while it exists, else once it is created. */
class ActivityQueue(private val app: AppContainer) {
    private val pending = mutableListOf<(WeakReference<LauncherActivity>) -> Unit>()

    fun runWhenReady(block: (WeakReference<LauncherActivity>) -> Unit) {
        val activity = app.activity
        if (activity != null) block(WeakReference(activity)) else pending.add(block)
    }

    fun onActivityChanged(activity: LauncherActivity?) {
        if (activity == null) return
        val blocks = pending.toList()
        pending.clear()
        blocks.forEach { it(WeakReference(activity)) }
    }
}
