/*
 * Tests the app manager against the container's real database and the LauncherApps shadow. One
 * test checks the recent-launch query, which keeps only launches from the last three days and caps
 * the result at five. The other checks an install listener that becomes pending once its package
 * is installed and clears when the package is removed.
 */
package app.purchase

import app.purchase.Apps.await
import app.purchase.Apps.io
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.savesystem.Oc
import dralalio.launcher.ui.HomeActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingLauncherApps::class, GlyphPaint::class])
class AppManagerTest {
    private val activity by lazy { Robolectric.buildActivity(HomeActivity::class.java).setup().get() }
    private val app by lazy { LauncherApplication.getContainer(activity) }

    @Test
    fun recentLaunchIdsAreAtMostFiveFromTheLastThreeDays() {
        val launches = app.database.getLaunchDao()
        val now = System.currentTimeMillis()
        // One day in milliseconds.
        val day = 86_400_000L
        io {
            // Worked case: the launches are 1 minute, 2 days, 3 days plus 1 minute and 9 days old.
            // Only ids 1 and 2 fall inside three days.
            launches.recordLaunch(Oc(now - 60_000, 1, 0, 0))
            launches.recordLaunch(Oc(now - 2 * day, 2, 0, 0))
            launches.recordLaunch(Oc(now - 3 * day - 60_000, 3, 0, 0))
            launches.recordLaunch(Oc(now - 9 * day, 4, 0, 0))
        }
        // Called from the main thread: the query itself runs on IO.
        assertEquals(listOf(1, 2), runBlocking { app.appManager.getRecentLaunchIds() })
        // Ids 5 to 9 are launched 5 to 9 seconds ago, newer than id 1. The cap of five keeps only
        // these, newest first, so id 1 drops out.
        io { (5..9).forEach { launches.recordLaunch(Oc(now - it * 1000L, it, 0, 0)) } }
        assertEquals(listOf(5, 6, 7, 8, 9), runBlocking { app.appManager.getRecentLaunchIds() })
    }

    @Test
    fun aWatchedPackageIsPendingOnceInstalledAndClearedWhenItIsGone() {
        val watched = AppManager.AppInstalledListener("com.example.mail")
        app.appManager.addAppInstalledListener(watched)
        // An await that is done at once still idles the main looper, so the listener's
        // registration work runs before the check.
        await { true }
        assertFalse(watched.isPending)

        // notify is needed so the package-added callback reaches the manager.
        Apps.install("com.example.mail", "Mail", notify = true)
        await { watched.isPending }
        Apps.remove("com.example.mail")
        await { !watched.isPending }
    }
}
