/*
 * Checks ViewStyler on a HomeActivity built through Robolectric: colour tints on views, the light
 * status and navigation bar flags on the window's decor view, and the right-to-left flag taken
 * from the configuration. It also checks that every ColorResources field has the same id as the
 * generated R colour classes. Each test builds its own activity with home(), and isRtl is read
 * only after that.
 */
package dralalio.launcher

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import app.purchase.ColorResources
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.util.ViewStyler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class ViewStylerTest {

    private fun home() = Robolectric.buildActivity(HomeActivity::class.java).setup().get()

    @Test
    fun tintsAndLightSystemBars() {
        val activity = home()
        assertFalse(ViewStyler.isRtl)
        val view = View(activity)
        val image = ImageView(activity)
        ViewStyler.setTint(Color.RED, view)
        ViewStyler.setImageTint(image, Color.BLUE)
        assertEquals(Color.RED, view.backgroundTintList!!.defaultColor)
        assertEquals(Color.BLUE, image.imageTintList!!.defaultColor)

        val lightBars = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        val decor = activity.window.decorView
        decor.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        // Turning light bars on must add both light flags and keep the LAYOUT_STABLE bit that was
        // already set. Turning them off must clear only those two flags.
        ViewStyler.setLightStatusBar(true, activity)
        assertEquals(lightBars or View.SYSTEM_UI_FLAG_LAYOUT_STABLE, decor.systemUiVisibility)
        ViewStyler.setLightStatusBar(false, activity)
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_STABLE, decor.systemUiVisibility)
    }

    @Test
    fun colorResourcesKeepTheIdsTheBuildGaveTheirColours() = ColorResources::class.java.fields.forEach { color ->
        // The app's R and the library's R that holds the colour.
        val built = listOf(R.color::class.java, androidx.appcompat.R.color::class.java, androidx.core.R.color::class.java)
            .mapNotNull { runCatching { it.getField(color.name).getInt(null) }.getOrNull() }
        // The expected list holds the id twice. So exactly two of the three R classes must declare
        // the name, each with ColorResources' id. A colour found in one class or in all three
        // fails, and the message is the colour's name.
        assertEquals(color.name, listOf(color.getInt(null), color.getInt(null)), built)
    }

    @Test
    @Config(qualifiers = "ar")
    fun rtlFlagFollowsTheConfiguration() {
        // The "ar" qualifier gives a right-to-left locale, and the flag is read after the activity
        // has started.
        home()
        assertTrue(ViewStyler.isRtl)
    }
}
