/*
 * Drives the settings screen and the home activity under Robolectric. It checks that choices made
 * in the settings dialogs reach the shared preferences, the theming manager's style ids and
 * AppCompat's default night mode. The settings activity is built lazily on first use of screen,
 * and close() tears it down only if it was built. choose() is the common path: click a row's
 * parent, idle the main looper, wait for the option text, click it and idle again. The last two
 * tests check SettingsViewModel's listener handling and ActionButtonViewModel's LiveData against
 * the same application container.
 */
package dralalio.launcher.settings

import android.app.WallpaperManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.graphics.ColorUtils
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import app.purchase.ActionButtonViewModel
import app.purchase.Badge
import app.purchase.ButtonState
import app.purchase.ScreenType
import common.SettingsEvents
import app.purchase.Apps.await
import dralalio.launcher.R
import dralalio.launcher.TestLauncherApplication
import dralalio.launcher.ui.HomeActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.android.controller.ActivityController

/** The settings screen, its theming dialogs and the theme's parts. */
@RunWith(RobolectricTestRunner::class)
class SettingsThemingTest {
    /**
     * The test runs under the test application class, whose container holds the preferences and
     * theming state that the screens share.
     */
    private val app by lazy { RuntimeEnvironment.getApplication() as TestLauncherApplication }
    private val prefs get() = app.container.preferences
    private val theming get() = app.container.themingManager
    /**
     * Kept as a Lazy object, not only a delegate, so close() can call isInitialized() without
     * building the activity.
     */
    private val screenLazy = lazy { Robolectric.buildActivity(SettingsActivity::class.java).setup() }
    private val screen by screenLazy

    /** An activity left alive would follow the next test's night mode changes. */
    @After
    fun close() {
        // Walks the lifecycle back in order, mirroring the create, start and resume that setup()
        // ran.
        if (screenLazy.isInitialized()) screen.pause().stop().destroy()
    }

    /**
     * Advances the paused main looper's clock by one second and runs everything posted up to then.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /**
     * Depth-first search for the first TextView whose text starts with the given string. Prefix
     * matching finds rows whose text has a summary or a second line after the title.
     */
    private fun View.find(text: String): TextView? = when {
        this is TextView && this.text.startsWith(text) -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(text) }
        else -> null
    }

    /**
     * get() is read on each call because theme changes recreate the activity, as the night mode
     * test shows.
     */
    private fun ActivityController<SettingsActivity>.content() = get().findViewById<View>(android.R.id.content)

    /** Opens the settings row [row] and clicks [option] in its dialog. */
    private fun ActivityController<SettingsActivity>.choose(row: String, option: String) {
        (content().find(row)!!.parent as View).performClick()
        // Lets the dialog show before its options are searched for.
        idle()
        // The font sheet is filled off the main thread.
        await { content().find(option) != null }
        content().find(option)!!.performClick()
        // Runs any update or recreation posted by the click before the caller checks its results.
        idle()
    }

    @Test
    fun eachRowOpensItsDialogAndShowsTheSetting() {
        // The list holds 12 rows, and the summary indexes used at the end rely on their order.
        assertEquals(12, screen.get().findViewById<ViewGroup>(R.id.settings_list).childCount)
        // Imperial by the test's US locale, until the dialog's other answer.
        screen.choose("Units", "Metric")
        assertTrue(prefs.getBoolean("dralalio.launcher.key.USE_METRIC_UNITS", false))
        screen.choose("Font", "Signature")
        // The dialog stores Signature as font type 3.
        assertEquals(3, prefs.getInt("dralalio.launcher.key.FONT_TYPE", 0))
        screen.choose("Icon pack", "Dots")
        assertEquals("~dots~", prefs.getString("dralalio.launcher.key.ICON_PACK_PACKAGE", null))
        screen.choose("Background colour", "Light")
        assertEquals(1, prefs.getInt("dralalio.launcher.key.DARK_BACKGROUND_MODE", 0))
        screen.choose("Text colour on the wallpaper", "Dark")
        assertEquals(2, prefs.getInt("dralalio.launcher.key.DARK_TEXT_MODE", 0))
        // Choosing dark text switches the home theme to the DarkText style at once.
        assertEquals(R.style.BaseHomeTheme_Extras_Colors_DarkText, theming.themeResId)
        val rows = screen.get().findViewById<ViewGroup>(R.id.settings_list)
        // The second child of each row is its summary text.
        val summary = { row: Int -> ((rows.getChildAt(row) as ViewGroup).getChildAt(1) as TextView).text.toString() }
        // Rows 1, 2, 3, 5 and 6 show the background, text colour, units, font and icon pack
        // summaries left by the choices above.
        assertEquals(listOf("Light", "Dark", "Metric (°C)", "Signature", "Dots"), listOf(1, 2, 3, 5, 6).map(summary))
    }

    @Test
    fun theNightModeFollowsTheModeAndTheWallpaper() {
        // Kept to prove that choosing Dark recreated the activity.
        val first = screen.get()
        screen.choose("Background colour", "Dark")
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        assertNotSame(first, screen.get())

        // With the wallpaper flagged dark, Hybrid resolves to night mode on.
        prefs.edit().putBoolean("dralalio.launcher.key.WALLPAPER_DARK_BACKGROUND", true).commit()
        screen.choose("Background colour", "Hybrid")
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        screen.choose("Background colour", "Light")
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        // With a system dark theme, automatic follows the system whatever the wallpaper.
        screen.choose("Background colour", "Follow the system")
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode())
        prefs.edit().putBoolean("dralalio.launcher.key.WALLPAPER_DARK_BACKGROUND", false).commit()
        screen.choose("Background colour", "Hybrid")
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun blackInTheDarkThemeRecreatesWithTheBlackStyles() {
        screen.choose("Background colour", "Dark")
        val dark = screen.get()
        // This value is a count of theme refreshes, and Black must raise it by exactly one.
        val refreshes = app.container.themeState.themeData.value!!
        screen.choose("Background colour", "Black")
        assertTrue(prefs.getBoolean("dralalio.launcher.key.USE_BLACK_AS_DARK_THEME", false))
        assertEquals(refreshes + 1, app.container.themeState.themeData.value)
        // Black, chosen within the dark theme, recreates the settings screen.
        assertNotSame(dark, screen.get())
        assertEquals(R.style.SettingsTheme_Black, theming.settingsThemeResId)
        assertEquals(R.style.DetailsTheme_Black, theming.detailsThemeResId)
        assertEquals(R.style.BaseHomeTheme_Extras_Colors_Black, theming.themeResId)
    }

    /**
     * Reads the home window's background colour from its ColorDrawable.
     */
    private fun background(home: ActivityController<HomeActivity>) = (home.get().window.decorView.background as ColorDrawable).color

    @Test
    fun theHomeTakesTheBackgroundColourAsItShowsAndTheBlackStyleAtOnce() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup()
        // Under the default mode the background is light, with luminance above 0.5.
        assertTrue(ColorUtils.calculateLuminance(background(home)) > 0.5)
        // The stopped home keeps its old colour until start() shows it again.
        home.pause().stop()
        screen.choose("Background colour", "Dark")
        home.start()
        idle()
        assertTrue(ColorUtils.calculateLuminance(background(home)) < 0.5)
        screen.choose("Background colour", "Black")
        // Black reaches the home right away, without a stop and start.
        assertEquals(Color.BLACK, background(home))
    }

    /**
     * The +night qualifier makes the configuration dark, and with the default follow-system mode
     * the home turns dark too.
     */
    @Test
    @Config(qualifiers = "+night")
    fun followingTheSystemTheHomeIsDarkInNightMode() =
        assertTrue(ColorUtils.calculateLuminance(background(Robolectric.buildActivity(HomeActivity::class.java).setup())) < 0.5)

    @Test
    fun theViewModelForwardsChangesToItsListenerUntilCleared() {
        val store = ViewModelStore()
        // Built through a ViewModelStore so that store.clear() clears the model.
        val model = ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory(app))[SettingsViewModel::class.java]
        val events = mutableListOf<SettingsEvents.Changed>()
        val listener = object : SettingsListener {
            override fun onSettingsChanged(event: SettingsEvents.Changed) {
                events += event
            }
        }
        model.setListener(listener)
        // Removing a listener that was never set leaves the registered one in place.
        model.removeListener(object : SettingsListener {
            override fun onSettingsChanged(event: SettingsEvents.Changed) = Unit
        })
        prefs.edit().putInt("dralalio.launcher.key.DARK_TEXT_MODE", 1).commit()
        idle()
        // A preference write reaches the listener, carrying the model's own repository.
        assertSame(model.getRepository(), events.last().repository)
        val seen = events.size
        // Once the store clears the model, the later write adds no events.
        store.clear()
        prefs.edit().putInt("dralalio.launcher.key.DARK_TEXT_MODE", 2).commit()
        idle()
        assertEquals(seen, events.size)
    }

    @Test
    fun theWallpaperIsLoadedAndPublishedToTheActionButton() {
        val model = ActionButtonViewModel(theming)
        val badge = Badge(app, R.drawable.ic_home_24dp)
        // This ButtonState fixes the label, badge and enabled values, and bind() publishes them to
        // the model's LiveData.
        model.bind(object : ButtonState(app.container, ScreenType.HOME) {
            override val label = "Add"
            override val badge = badge
            override val enabled = false
        })
        // Even before any wallpaper load, the LiveData mirrors currentWallpaper.
        assertEquals(theming.currentWallpaper, theming.wallpaperLiveData.value)
        assertEquals("Add", model.getLabel().value)
        assertEquals(false, model.getEnabled().value)
        assertEquals(true, model.getVisible().value)
        assertSame(badge, model.getBadgeData().value)
        // Pinning the button clears the badge.
        model.setPinned(true)
        assertNull(model.getBadgeData().value)

        // Setting a 4x4 bitmap as the wallpaper gives loadWallpaper a new image to read.
        WallpaperManager.getInstance(app).setBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888))
        theming.loadWallpaper(false)
        val end = System.currentTimeMillis() + 5000
        // Polls until WALLPAPER_ID leaves 0 or five real seconds pass, idling the main looper on
        // each turn so the result can be posted.
        while (prefs.getInt("dralalio.launcher.key.WALLPAPER_ID", 0) == 0 && System.currentTimeMillis() < end) idle()
        // The first loaded wallpaper is numbered 1.
        assertEquals(1, prefs.getInt("dralalio.launcher.key.WALLPAPER_ID", 0))
        assertEquals(theming.currentWallpaper, theming.wallpaperLiveData.value)
    }
}
