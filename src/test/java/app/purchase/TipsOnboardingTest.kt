/*
 * Robolectric tests for the tips shown on the home screen and for the onboarding flags, all
 * running against the test application's container. Helpers fake a rival default home app through
 * the shadow package manager, advance the main looper's clock, and find or tap views by their
 * visible text. The update tip provider is pulled by reflection from the clock widget's private
 * listeners list. Each test then drives clock ticks, taps, preference writes or a purchase, and
 * checks the tip registry, the views and the started intents.
 */
package app.purchase

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import dralalio.launcher.TestLauncherApplication
import dralalio.launcher.ui.HomeActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TipsOnboardingTest {
    /**
     * The cast fails unless Robolectric runs with TestLauncherApplication as the application.
     */
    private val app by lazy { RuntimeEnvironment.getApplication() as TestLauncherApplication }
    private val container get() = app.container
    /**
     * These are getters, so each read reflects the container's current tips rather than a
     * snapshot.
     */
    private val tips get() = container.tipRegistry.tips
    /**
     * Reads ClockWidget's private listeners field by reflection. single() throws unless exactly
     * one UpdateTipProvider is registered there.
     */
    private val provider get() = ClockWidget::class.java.getDeclaredField("listeners").apply { isAccessible = true }
        .get(container.clock).let { it as List<*> }.filterIsInstance<UpdateTipProvider>().single()
    private val otherHome = ComponentName("other.home", "other.home.Home")

    /**
     * idleFor advances the looper's clock and runs the tasks that fall due, including delayed
     * ones.
     */
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * With true, otherHome is registered with a MAIN/HOME/DEFAULT filter at priority 1 so that it
     * outranks this launcher. With false, only its filters are cleared and the activity stays
     * registered.
     */
    private fun setOtherHomeDefault(other: Boolean) {
        val pm = shadowOf(app.packageManager)
        if (!other) return pm.clearIntentFilterForActivity(otherHome)
        pm.addActivityIfNotPresent(otherHome)
        pm.addIntentFilterForActivity(otherHome, IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_HOME)
            addCategory(Intent.CATEGORY_DEFAULT)
            priority = 1
        })
    }

    /**
     * Collects the text of every TextView depth first, without looking at visibility.
     */
    private fun View.texts(): List<String> = when (this) {
        is TextView -> listOf(text.toString())
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> emptyList()
    }

    /**
     * Returns the first TextView, depth first, whose text matches exactly. It returns null when
     * none does.
     */
    private fun View.find(text: String): View? = when {
        this is TextView && this.text.toString() == text -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(text) }
        else -> null
    }

    /** Taps the home's view (a tip's button or row) that shows [text]. */
    private fun HomeActivity.tap(text: String) {
        // Scrolls to the last item so that tips at the end of the list are bound, then idles so
        // that layout runs before the search.
        findViewById<RecyclerView>(dralalio.launcher.R.id.list).run { scrollToPosition(adapter!!.itemCount - 1) }
        idle(1)
        var view = findViewById<View>(android.R.id.content).find(text)!!
        // The matching label may not be clickable itself, so the loop climbs to the nearest
        // clickable ancestor.
        while (!view.isClickable) view = view.parent as View
        view.performClick()
        idle(1)
    }

    @Test
    fun aClockTickShowsTheUpdateAndHomeTipsAtMostEverySixHours() {
        assertTrue(tips.isEmpty())
        setOtherHomeDefault(true)
        // With another home set as default, one tick adds the default-launcher tip and then the
        // update tip, in that order.
        provider.onTick(System.currentTimeMillis())
        assertEquals(listOf(SkuTypes.DEFAULT_LAUNCHER, SkuTypes.UPDATE_LAUNCHER), tips.map { it.type })

        // A second, immediate tick leaves both tips in place, even though the other home is no
        // longer the default.
        setOtherHomeDefault(false)
        provider.onTick(System.currentTimeMillis())
        assertEquals(2, tips.size)
    }

    @Test
    fun theTipsOnHomeOpenTheDownloadPageTheStoreAndTheHomeChooserAndGoOnceDropped() {
        setOtherHomeDefault(true)
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // With no store app installed, the update tip opens the download page.
        activity.tap("Update")
        assertEquals(Uri.parse("https://downloads.example/releases"), shadowOf(app).nextStartedActivity.data)

        // Once an activity that handles VIEW intents for market URIs exists, the same tap opens
        // the store on the app's details page instead.
        val store = ComponentName("com.android.vending", "com.android.vending.Store")
        shadowOf(app.packageManager).addActivityIfNotPresent(store)
        shadowOf(app.packageManager).addIntentFilterForActivity(store, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("market")
        })
        activity.tap("Update")
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(store, opened.component)
        assertEquals(Uri.parse("market://details?id=dralalio.launcher"), opened.data)

        val home = "Use Launcher as your home app"
        activity.tap(home)
        assertEquals(Settings.ACTION_HOME_SETTINGS, shadowOf(app).nextStartedActivity.action)
        // The other home is cleared only after the settings have opened. Idling two more seconds
        // lets the home tip's check run, drop the tip and remove its view.
        idle(1)
        setOtherHomeDefault(false)
        idle(2)
        assertEquals(listOf(SkuTypes.UPDATE_LAUNCHER), tips.map { it.type })
        assertNull(activity.findViewById<View>(android.R.id.content).find(home))
    }

    @Test
    fun theChangelogTipShowsOnHomeAndItsButtonOpensItsDialogWithTheAnimationAndLinkWhichBackCloses() {
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // commit() writes synchronously, so the older version code is stored before the provider
        // below reads it.
        container.preferences.edit().putInt("dralalio.launcher.key.CHANGELOG_VERSION_CODE", 300).commit()
        // The provider as the start makes it, with an older version stored.
        val source = UpdateTipProvider(container)
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        val message = "The launcher has new fonts: pick one in the settings."
        // "More" opens the changelog dialog. Back then closes only the dialog and leaves the tip's
        // title on the home screen.
        activity.tap("More")
        assertTrue(content.texts().containsAll(listOf("New fonts", message)))
        @Suppress("DEPRECATION") activity.onBackPressed()
        idle(2)
        assertFalse(message in content.texts())
        assertTrue("New fonts" in content.texts())

        activity.tap("More")
        val animation = content.findViewById<LottieAnimationView>(dralalio.launcher.R.id.animation_view)
        val end = System.currentTimeMillis() + 5000
        // Lottie loads its composition asynchronously, so this polls for up to five seconds of
        // real time while idling the looper.
        while (animation.composition == null && System.currentTimeMillis() < end) idle(1)
        assertNotNull(animation.composition)

        // The positive button opens the article and also makes the provider treat the changelog
        // tip as no longer visible.
        content.findViewById<View>(dralalio.launcher.R.id.dialog_positive).performClick()
        assertEquals(Uri.parse("https://medium.com/p/3593149dbfbb"), shadowOf(app).nextStartedActivity.data)
        assertFalse(source.isTipVisible(SkuTypes.CHANGELOG))
    }

    @Test
    fun aShownHintStaysHiddenAndBitZeroAlsoNeedsThePurchase() {
        val flags = container.onboardingFlags
        // Flag 4 shows until it is added. A new OnboardingFlags over the same preferences also
        // reads it as shown, so the state lives in the preferences.
        assertTrue(flags.shouldShowFlag(4))
        flags.addFlag(4)
        assertFalse(flags.shouldShowFlag(4))
        assertFalse(OnboardingFlags(container.preferences, container.billingManager.config).shouldShowFlag(4))
        assertTrue(flags.shouldShowFlag(2))
        // Before any purchase, flag 1 stays hidden, as does flag 3.
        assertFalse(flags.shouldShowFlag(1))
        assertFalse(flags.shouldShowFlag(3))

        // Records a subscription in the fake store and connects billing. The loop then idles the
        // looper and sleeps briefly until pro status arrives, giving up after ten seconds.
        app.store.recordPurchase(app.packageName, BillingManager.SKU_SUB, "subs")
        container.billingManager.connect()
        val end = System.currentTimeMillis() + 10_000
        while (!container.proStatus().isPro() && System.currentTimeMillis() < end) {
            idle(1)
            Thread.sleep(5)
        }
        assertTrue(flags.shouldShowFlag(1))
    }
}
