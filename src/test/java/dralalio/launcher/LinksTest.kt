/*
 * Tests the link and search launchers against HomeActivity. Each call either starts an intent,
 * read back through the shadow activity, or shows the not-found toast. checkActivities(true) makes
 * starts fail when no activity resolves, which is how the error path is reached.
 */
package dralalio.launcher

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.browser.customtabs.CustomTabsIntent
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.util.GoogleSearchLauncher
import dralalio.launcher.util.IntentLauncher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LinksTest {

    private val activity: Activity by lazy { Robolectric.buildActivity(HomeActivity::class.java).setup().get() }

    /**
     * Each call takes the next recorded start, with its intent and options, off the queue.
     */
    private fun next() = shadowOf(activity).nextStartedActivityForResult

    /**
     * Checks both the total number of toasts so far and the text of the latest one.
     */
    private fun assertNotFoundShown(count: Int) {
        assertEquals(count, ShadowToast.shownToastCount())
        assertEquals(activity.getString(R.string.error_activity_not_found), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun linksOpenTheViewIntentOrShowNotFound() {
        val view = activity.findViewById<View>(R.id.home_root)
        IntentLauncher.openUrl(activity, "https://example.org/a", view)
        val url = next()
        assertEquals(Intent.ACTION_VIEW, url.intent.action)
        assertEquals("https://example.org/a", url.intent.dataString)
        // The view intent carries NEW_TASK, and the source bounds taken from the passed view have
        // that view's width.
        assertTrue(url.intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertEquals(view.width, url.intent.sourceBounds!!.width())
        // An options bundle goes with the start as well.
        assertNotNull(url.options)

        IntentLauncher.openCustomTab(activity, "https://example.org/b")
        val tab = next().intent
        assertEquals("https://example.org/b", tab.dataString)
        // The custom tab's toolbar color is taken from the app's color resource.
        assertEquals(activity.getColor(R.color.niagara_dark_blue), tab.getIntExtra(CustomTabsIntent.EXTRA_TOOLBAR_COLOR, 0))

        // From here on, starting an intent that resolves to no activity fails. Each failing call
        // must show one toast, and a null view is accepted.
        shadowOf(activity.application).checkActivities(true)
        IntentLauncher.openUrl(activity, "https://example.org/c", null)
        IntentLauncher.openCustomTab(activity, "https://example.org/d")
        assertNotFoundShown(2)
    }

    @Test
    fun searchCallsStartTheirIntentsOrShowNotFound() {
        GoogleSearchLauncher.launchGoogleSearch(activity)
        // Search starts an explicit component, text assist an action with CLEAR_TASK, and voice a
        // target package.
        assertEquals("com.google.android.googlequicksearchbox.SearchActivity", next().intent.component!!.className)
        GoogleSearchLauncher.startTextAssist(activity)
        val assist = next().intent
        assertEquals("com.google.android.googlequicksearchbox.TEXT_ASSIST", assist.action)
        assertTrue(assist.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        GoogleSearchLauncher.startVoiceCommand(activity)
        assertEquals("com.google.android.googlequicksearchbox", next().intent.`package`)

        shadowOf(activity.application).checkActivities(true)
        GoogleSearchLauncher.launchGoogleSearch(activity)
        GoogleSearchLauncher.startTextAssist(activity)
        GoogleSearchLauncher.startVoiceCommand(activity)
        // One toast for each of the three failed starts. The count is cumulative within this test.
        assertNotFoundShown(3)
    }
}
