package dralalio.launcher.ui

import android.app.Activity
import android.os.Bundle
import androidx.core.view.WindowCompat
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.util.ViewStyler

typealias LauncherActivity = HomeActivity

/**
 * The home app's activity (MAIN with HOME and LAUNCHER in the manifest).
 */
class HomeActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ViewStyler.updateLayoutDirection(resources)
        LauncherApplication.getContainer(this).setActivity(this)
        // Drawn behind the system bars: the views take the window insets themselves.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContentView(R.layout.activity_home)
    }

    override fun onDestroy() {
        val container = LauncherApplication.getContainer(this)
        if (container.activity === this) container.setActivity(null)
        super.onDestroy()
    }
}
