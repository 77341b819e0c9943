package dralalio.launcher.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.util.ViewStyler
import dralalio.launcher.widget.WidgetHost

typealias LauncherActivity = HomeActivity

/**
 * The home app's activity (MAIN with HOME and LAUNCHER in the manifest).
 */
class HomeActivity : Activity(), LifecycleOwner {
    /** For the coroutines of the plugin edit screen (issue 5), which end with the activity. */
    private val registry = LifecycleRegistry(this)
    override val lifecycle: Lifecycle get() = registry

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ViewStyler.updateLayoutDirection(resources)
        LauncherApplication.getContainer(this).setActivity(this)
        // Drawn behind the system bars: the views take the window insets themselves.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContentView(R.layout.activity_home)
        registry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
        handleEditIntent()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleEditIntent()
    }

    /** The automation apps' plugin edit screen comes through the contextual.tasker aliases (issue 5). */
    private fun handleEditIntent() {
        if (intent.action == "com.twofortyfouram.locale.intent.action.EDIT_SETTING")
            LauncherApplication.getContainer(this).contextualProfilesManager.handleTaskerEditIntent(this)
    }

    // The clock parts follow the home screen (issue 7).
    override fun onStart() {
        super.onStart()
        LauncherApplication.getContainer(this).clockSource.onShown(System.currentTimeMillis())
        LauncherApplication.getContainer(this).homeHost.startListening()
    }

    override fun onStop() {
        LauncherApplication.getContainer(this).clockSource.onHidden()
        LauncherApplication.getContainer(this).homeHost.stopListening()
        super.onStop()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        LauncherApplication.getContainer(this).permissions().onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }

    /**
     * Location settings turned on through the weather setup's prompt: the fix is taken again. The
     * system's bind screen answered for a picked widget: it is bound or its id dropped.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 5403 && resultCode == RESULT_OK) {
            LauncherApplication.getContainer(this).weatherManager().requestCurrentLocation(this, false)
        }
        if (requestCode == WidgetHost.REQUEST_BIND) {
            LauncherApplication.getContainer(this).homeHost.onBindResult(resultCode == RESULT_OK)
        }
    }

    override fun onDestroy() {
        val container = LauncherApplication.getContainer(this)
        if (container.activity === this) container.setActivity(null)
        registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        super.onDestroy()
    }
}
