/*
 * Tests the container's clock through real broadcasts and settings changes, idling the main looper
 * after each so receivers have run. Ticks reach both the clock's listeners and the registered
 * clock lifecycles, but only while the home activity is started. The displayed time follows the
 * time zone and the 24-hour setting. Restarting the home also re-reads the wallpaper, which shows
 * in the stored wallpaper id preference.
 */
package app.purchase

import android.app.WallpaperManager
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.provider.Settings
import dralalio.launcher.core.ClockLifecycle
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.ui.HomeActivity
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ClockWidgetTest {

    private val app = RuntimeEnvironment.getApplication() as LauncherApplication
    private val clock = app.container.getClock()
    private val calls = mutableListOf<String>()
    /**
     * Reads -1 while the preference is unset.
     */
    private val wallpaperId get() = app.container.preferences.getInt("dralalio.launcher.key.WALLPAPER_ID", -1)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun send(intent: Intent) {
        app.sendBroadcast(intent)
        idle()
    }

    private fun use24Hour(on: Boolean) {
        Settings.System.putString(app.contentResolver, Settings.System.TIME_12_24, if (on) "24" else "12")
        // The change is notified on the setting's URI so observers re-read it; writing alone
        // notifies nothing.
        app.contentResolver.notifyChange(Settings.System.getUriFor(Settings.System.TIME_12_24), null)
        idle()
    }

    @Test
    fun clockTicksWhileTheHomeScreenIsShownAndFollowsTheTimeZone() {
        clock.addListener(object : ClockWidget.ClockListener {
            override fun onTick(time: Long) { calls += "tick" }
        })
        app.container.registerClockLifecycle(object : ClockLifecycle {
            override fun onClockTick() { calls += "clock tick" }
        })
        send(Intent(Intent.ACTION_TIME_TICK))
        // Before any home activity starts, no tick receiver is registered, so nothing is heard.
        assertEquals(emptyList<String>(), calls)

        val home = Robolectric.buildActivity(HomeActivity::class.java).setup()
        // Setting up the home gives one call to each. They are sorted because the order is not
        // fixed.
        assertEquals(listOf("clock tick", "tick"), calls.sorted())
        send(Intent(Intent.ACTION_TIME_TICK))
        send(Intent(Intent.ACTION_TIME_CHANGED))
        // Two calls at setup, then two for the tick and two for the time change: 6 in total.
        assertEquals(6, calls.size)

        use24Hour(true)
        // The zone is passed in the "time-zone" extra. The expected string uses HH:mm in that
        // zone, matching the 24-hour setting just made.
        send(Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", "GMT+05:30"))
        val expected = SimpleDateFormat("HH:mm").apply { timeZone = TimeZone.getTimeZone("GMT+05:30") }
        assertEquals(expected.format(System.currentTimeMillis()), clock.getDisplayedTime().toString())

        // The first wallpaper read must finish, leaving id 0, before the home is hidden.
        Apps.await { wallpaperId == 0 }
        // Hidden: the receiver is gone and nothing ticks.
        home.pause().stop()
        calls.clear()
        send(Intent(Intent.ACTION_TIME_TICK))
        assertEquals(emptyList<String>(), calls)
        // A wallpaper changed meanwhile is read again as the home shows (ThemingManager's reset).
        WallpaperManager.getInstance(app).setBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888))
        home.start()
        // Starting again reads the new wallpaper, and the id moves to 1.
        Apps.await { wallpaperId == 1 }
    }

    @Test
    fun clockFormatFollowsThe24HourSetting() {
        // Calendar months start at 0, so this is 1 January 2024, 13:05 local time.
        val time = Calendar.getInstance().apply { set(2024, 0, 1, 13, 5) }.timeInMillis
        use24Hour(true)
        assertEquals("13:05", clock.formatClock(time).toString())
        use24Hour(false)
        // With the 12-hour setting, 13:05 becomes "1:05 PM". The date format does not depend on
        // the setting.
        assertEquals("1:05 PM", clock.formatClock(time).toString())
        assertEquals("Mon, Jan 1", clock.formatDate(time).toString())
    }
}
