/*
 * Drives the NotificationListener service directly and watches the notification repository. It
 * checks which packages get a dot after posts, removals, ranking changes and the dots preference,
 * how a launcher row's badge follows, and how the playing media session reaches the monitor. The
 * repository listener added in init records every callback as a string in calls, so tests can
 * assert both order and content. Posted changes are applied in delayed batches, so each test steps
 * the main looper's clock with idle.
 */
package dralalio.launcher.notification

import android.app.Notification
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Looper
import android.os.Process
import android.service.notification.NotificationListenerService
import android.service.notification.NotificationListenerService.Ranking
import android.service.notification.NotificationListenerService.RankingMap
import android.service.notification.StatusBarNotification
import android.view.View
import app.purchase.AllAppsScreen
import app.purchase.Apps
import app.purchase.BaseListItem
import app.purchase.GlyphPaint
import app.purchase.RecordingLauncherApps
import app.purchase.ShortcutFactory
import dralalio.launcher.R
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.core.LauncherApplication
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers.setField

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingLauncherApps::class, GlyphPaint::class])
class NotificationDotsTest {

    private val app = RuntimeEnvironment.getApplication() as LauncherApplication
    private val repository = app.container.getNotificationRepository()
    private val calls = mutableListOf<String>()
    /**
     * JUnit makes a new instance for each test, so every test gets its own service, call list and
     * listener registration.
     */
    private val listener = Robolectric.buildService(NotificationListener::class.java).create().get()

    init {
        // The recorder is registered before onListenerConnected, so callbacks made while
        // connecting are also recorded.
        repository.addListener(object : NotificationRepository.Listener {
            override fun queueItem(item: ShortcutFactory, show: Boolean) { calls += "${item.packageName} $show" }
            override fun onStateChanged() { calls += "cleared" }
            override fun onMediaSessionChanged(item: MediaSessionMonitor.ActiveSession?) {
                calls += "media ${item?.getController()?.packageName}"
            }
        })
        listener.onListenerConnected()
    }

    @After
    fun disconnect() = listener.onListenerDisconnected()

    private fun sbn(pkg: String, flags: Int = 0): StatusBarNotification {
        // Builds a notification on channel "c" with the extra flags ORed in. The key is derived
        // from the package among other values, so each package gets its own key.
        val notification = Notification.Builder(app, "c").build().also { it.flags = it.flags or flags }
        return StatusBarNotification(pkg, pkg, 1, null, 0, 0, 0, notification, Process.myUserHandle(), 0L)
    }

    /**
     * The Ranking fields are set by reflection. mKey ties the ranking to the notification's key,
     * and badge and importance default to true and 3.
     */
    private fun ranking(sbn: StatusBarNotification, badge: Boolean = true, importance: Int = 3) = Ranking().also {
        setField(it, "mKey", sbn.key)
        setField(it, "mShowBadge", badge)
        setField(it, "mImportance", importance)
    }

    /**
     * Moves the main looper's clock forward by ms and runs every task that falls due.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * A package counts as having a dot when the store holds a state for a ShortcutFactory updated
     * from its notification.
     */
    private fun dots(vararg all: StatusBarNotification) =
        all.filter { s -> repository.getStore()!!.getState(ShortcutFactory().apply { update(s) }) != null }.map { it.packageName }

    @Test
    fun dotsFollowPostsRemovalsRankingsAndThePreference() {
        val a = sbn("app.a")
        val b = sbn("app.b")
        val noBadge = sbn("app.c")
        val summary = sbn("app.d", Notification.FLAG_GROUP_SUMMARY)
        val map = RankingMap(arrayOf(ranking(a), ranking(b), ranking(noBadge, badge = false), ranking(summary)))
        for (s in listOf(a, b, noBadge, summary)) listener.onNotificationPosted(s, map)

        // One batch, applied 250 ms after its first post.
        idle(249)
        // The four posts form one batch. Nothing is applied at 249 ms, and everything is applied
        // at 250 ms.
        assertEquals(emptyList<String>(), dots(a, b, noBadge, summary))
        idle(1)
        // app.c is left out because its ranking disallows a badge, and app.d because it is a group
        // summary.
        assertEquals(listOf("app.a", "app.b"), dots(a, b, noBadge, summary))
        // queueItem is called with true once for each dotted package, in post order.
        assertEquals(listOf("app.a true", "app.b true"), calls)

        // A removal with a reason goes to the history at once and takes the dot away with the batch.
        listener.onNotificationRemoved(a, map, NotificationListenerService.REASON_CANCEL)
        // A removal with a reason reaches the history before any idling. The dot goes only with
        // the next batch.
        val removed = repository.getHistory().single()
        assertEquals(a.key, removed.key())
        assertEquals(NotificationListenerService.REASON_CANCEL, removed.removedReason)
        idle(250)
        assertEquals(listOf("app.b"), dots(a, b))
        // Removing a dot calls queueItem with false.
        assertEquals("app.a false", calls.last())

        // A changed ranking replaces the stored entry.
        listener.onNotificationRankingUpdate(RankingMap(arrayOf(ranking(b, importance = 1))))
        // Read without idling, so a ranking update is applied at once, not batched.
        val state = repository.getStore()!!.getState(ShortcutFactory().apply { update(b) })!!
        assertEquals(1, state.items().single().entry().importance)

        // Turning the dots off clears them.
        app.container.getPreferences().edit().putBoolean("dralalio.launcher.key.NOTIFICATION_DOTS", false).commit()
        // The preference change takes effect once the looper runs. The repository then reports a
        // state change instead of a queueItem for each package.
        idle(0)
        assertEquals(emptyList<String>(), dots(b))
        assertEquals("cleared", calls.last())
    }

    @Test
    fun aRowsDotComesAndGoesWithItsNotificationsAndTheOpenDrawerFollowsTheApps() {
        Apps.install("com.example.mail", "Mail", notify = true)
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        fun dot() = Apps.appRow(home, "Mail").findViewById<View>(R.id.badge).visibility
        val mail = sbn("com.example.mail")
        val map = RankingMap(arrayOf(ranking(mail)))
        // Each pass posts again, then ends the dot in a different way: a removal with reason 0,
        // then a listener disconnect.
        for (gone in listOf({ listener.onNotificationRemoved(mail, map, 0) }, { listener.onListenerDisconnected() })) {
            listener.onNotificationPosted(mail, map)
            idle(250)
            assertEquals(View.VISIBLE, dot())
            // Removed, or the store cleared as the listener disconnects: the row is bound again.
            gone()
            idle(250)
            assertEquals(View.GONE, dot())
        }

        val pages = app.container.pageListController
        home.findViewById<View>(R.id.action_button).performClick()
        // The action button opens the all-apps drawer.
        assertTrue(pages.state is AllAppsScreen)
        Apps.install("com.example.maps", "Maps", notify = true)
        Apps.appRow(home, "Maps")
        Apps.remove("com.example.mail")
        // While the drawer is open, a newly installed app gets a row, and a removed app's item
        // leaves the drawer's list.
        Apps.await { pages.itemList.items.none { (it as? BaseListItem)?.model?.title == "Mail" } }
    }

    private fun state(state: Int) = PlaybackState.Builder().setState(state, 0, 1f).build()

    @Test
    fun thePlayingMediaSessionReachesTheMonitor() {
        // No session is active before any controller is added.
        assertNull(NotificationListener.getInstance()!!.getMediaMonitor().getActiveSession())
        val controller = MediaSession(app, "player").controller
        shadowOf(controller).setPlaybackState(state(PlaybackState.STATE_PLAYING))
        shadowOf(app.getSystemService(MediaSessionManager::class.java)).addController(controller)
        // Once the looper runs, the monitor picks up the playing controller. The repository
        // listener is told which package it belongs to.
        idle(0)
        val active = NotificationListener.getInstance()!!.getMediaMonitor().getActiveSession()!!
        assertEquals(app.packageName, active.getController().packageName)
        assertEquals("media ${app.packageName}", calls.last())

        // Pausing ends the playing session.
        shadowOf(controller).setPlaybackState(state(PlaybackState.STATE_PAUSED))
        // setPlaybackState only changes what the controller reports. executeOnPlaybackStateChanged
        // delivers the change to registered callbacks, so both calls are needed.
        shadowOf(controller).executeOnPlaybackStateChanged(state(PlaybackState.STATE_PAUSED))
        idle(0)
        assertNull(NotificationListener.getInstance()!!.getMediaMonitor().getActiveSession())
        // A paused session is no longer active, and the listener is told with a null controller.
        assertEquals("media null", calls.last())
    }
}
