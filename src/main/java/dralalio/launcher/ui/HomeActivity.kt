package dralalio.launcher.ui

import android.app.Activity
import android.content.Intent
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

    // The clock parts follow the home screen (issue 7).
    override fun onStart() {
        super.onStart()
        LauncherApplication.getContainer(this).clockSource.onShown(System.currentTimeMillis())
    }

    override fun onStop() {
        LauncherApplication.getContainer(this).clockSource.onHidden()
        super.onStop()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        LauncherApplication.getContainer(this).permissions().onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }

    /** Location settings turned on through the weather setup's prompt: the fix is taken again. */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The parts' own requests (issue 8: the font file) go to their listeners first.
        if (LauncherApplication.getContainer(this).activityHost.onActivityResult(this, requestCode, resultCode, data)) return
        if (requestCode == 5403 && resultCode == RESULT_OK) {
            LauncherApplication.getContainer(this).weatherManager().requestCurrentLocation(this, false)
        }
    }

    override fun onDestroy() {
        val container = LauncherApplication.getContainer(this)
        if (container.activity === this) container.setActivity(null)
        super.onDestroy()
    }
}
