package app.purchase

import android.os.Build
import android.view.View
import android.view.WindowInsets
import common.StatusBarAction
import dralalio.launcher.core.ClockLifecycle

object ClockHost {
    /** The clock as the container's clock source drives it. */
    interface ClockCallbacks : ClockLifecycle

    /** The main list's gate for drags. */
    interface Listener {
        fun isDragEnabled(): Boolean
    }

    /** Peeks or hides the status bar of the home window. */
    fun applyStatusBarAction(decorView: View, action: StatusBarAction) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        val controller = decorView.windowInsetsController ?: return
        when (action) {
            StatusBarAction.PEEK_STATUS_BAR -> controller.show(WindowInsets.Type.statusBars())
            StatusBarAction.HIDE_STATUS_BAR -> controller.hide(WindowInsets.Type.statusBars())
        }
    }
}
