/*
 * Checks rules that the home list keeps: how the pending home widget, the media player, the clock
 * and the swap preference interact, and when the page list controller refuses or allows a screen
 * switch. A HomeActivity is built as each test instance is created and the init block waits once,
 * so each test starts from home. The helper kinds reads the home items by their simple class names
 * with the update tip removed, which keeps the assertions free of that row.
 */
package app.purchase

import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Process
import android.view.View
import app.purchase.Apps.await
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.notification.MediaSessionMonitor
import dralalio.launcher.savesystem.Widget
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.widget.WidgetItem
import dralalio.launcher.widget.WidgetState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the list's jobs rest on: the widget entry's swap and removal, the screen switch guards. */
@RunWith(RobolectricTestRunner::class)
class ListRulesTest {
    private val context = RuntimeEnvironment.getApplication() as LauncherApplication
    private val app = context.container
    private val pages = app.pageListController
    private val prefs = app.preferences

    /**
     * JUnit creates a new instance for every test method, so each test gets its own activity on
     * home.
     */
    private val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()

    init {
        await { true }
    }

    /** The home entries' kinds, the registry's update tip aside. */
    private fun kinds() = pages.itemList.items.map { it.javaClass.simpleName } - "RegistryTipHsi"

    @Test
    fun aWidgetOfThePlayingAppReplacesItsPlayerAndRemovingTheWidgetEndsTheSwap() {
        val session = MediaSession(context, "player")
        session.setPlaybackState(PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1f).build())
        // The session is created from the app's context, so it belongs to the app's own package.
        app.notificationRepository.onMediaSessionChanged(MediaSessionMonitor.ActiveSession(session.controller))
        assertEquals(listOf("ClockWidgetHsi", "MediaPlayerHsi"), kinds())

        // The widget's package is also context.packageName, the same as the playing session's, so
        // it is expected to take the player's place.
        val row = Widget(3, context.packageName, "Player", 0, 1000, 3, 100, 120, 0, "Player", "player", 0)
        app.homeHost.homeWidget.setPendingWidget(WidgetItem(app, WidgetState(row, Process.myUserHandle())))
        assertEquals(listOf("ClockWidgetHsi", "WidgetHsi"), kinds())
        assertFalse(app.mediaPlayerState.isVisible())

        prefs.edit().putBoolean("dralalio.launcher.key.SWAP_CLOCK_WITH_WIDGET", true).commit()
        assertEquals(listOf("WidgetHsi", "ClockWidgetHsi"), kinds())

        // Clearing the pending widget is expected to remove its row and to store the swap as
        // false; the default passed is true, so false must have been written.
        app.homeHost.homeWidget.setPendingWidget(null)
        assertEquals(listOf("ClockWidgetHsi"), kinds())
        assertFalse(prefs.getBoolean("dralalio.launcher.key.SWAP_CLOCK_WITH_WIDGET", true))
    }

    @Test
    fun aSwitchSkipsTheSameTargetAndALockedListUnlessForcedAndRefusesANestedOne() {
        val home = pages.homeScreen
        assertSame(home, pages.state)
        // A switch to the current state returns false and changes nothing.
        assertFalse(pages.switchState(home))
        assertFalse(pages.switchToHomeState())
        // While the list is locked, the action button does not leave home, but forceSwitchToHome
        // still reports a switch.
        pages.scrollLocked = true
        activity.findViewById<View>(R.id.action_button).performClick()
        assertSame(home, pages.state)
        assertTrue(pages.forceSwitchToHome())
        pages.scrollLocked = false

        // This state's exit starts a second switch, so the next switch away from it calls
        // switchState from inside a switch.
        val nested = object : ButtonState(app, ScreenType.LIST) {
            override fun exit() {
                pages.switchState(home)
            }
        }
        assertTrue(pages.switchState(nested))
        // The inner call happens while the outer switch is running, and the controller rejects it
        // with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { pages.switchState(home) }
    }
}
