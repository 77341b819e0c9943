/*
 * Starts HomeActivity through the HOME intent and checks that it resolves as the home app. It also
 * checks that the activity shares the application's container, that the container's coroutines run
 * on the main looper, and that the container lets go of the activity once it is destroyed.
 */
package dralalio.launcher

import android.content.Intent
import android.os.Looper
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.ui.HomeActivity
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun homeActivityStartsAsHomeWithTheApplicationsContainer() {
        val app = RuntimeEnvironment.getApplication() as LauncherApplication
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        // The HOME intent resolves to HomeActivity, so the manifest declares it as a home
        // activity.
        assertEquals(HomeActivity::class.java.name, app.packageManager.resolveActivity(home, 0)!!.activityInfo.name)

        val controller = Robolectric.buildActivity(HomeActivity::class.java, home).setup()
        val activity = controller.get()
        val container = LauncherApplication.getContainer(activity)
        assertSame(app.container, container)
        // While the activity is alive, the container holds a reference to it.
        assertSame(activity, container.activity)
        assertNotNull(activity.findViewById(R.id.home_root))

        var looper: Looper? = null
        // The launched block does not run until the main looper idles. Recording its looper shows
        // that the container dispatches on the main thread.
        container.launch { looper = Looper.myLooper() }
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(Looper.getMainLooper(), looper)

        controller.destroy()
        // Destroying the activity clears the container's reference to it.
        assertNull(container.activity)
    }
}
