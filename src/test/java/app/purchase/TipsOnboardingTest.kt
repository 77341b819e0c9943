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
import com.airbnb.lottie.LottieAnimationView
import dralalio.launcher.TestLauncherApplication
import dralalio.launcher.ui.HomeActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TipsOnboardingTest {
    private val app by lazy { RuntimeEnvironment.getApplication() as TestLauncherApplication }
    private val container get() = app.container
    private val tips get() = container.tipRegistry.tips
    private val provider get() = ClockWidget::class.java.getDeclaredField("listeners").apply { isAccessible = true }
        .get(container.clock).let { it as List<*> }.filterIsInstance<UpdateTipProvider>().single()
    private val otherHome = ComponentName("other.home", "other.home.Home")

    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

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

    private fun View.texts(): List<String> = when (this) {
        is TextView -> listOf(text.toString())
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> emptyList()
    }

    @Test
    fun aClockTickShowsTheUpdateAndHomeTipsAtMostEverySixHours() {
        assertTrue(tips.isEmpty())
        setOtherHomeDefault(true)
        provider.onTick(System.currentTimeMillis())
        assertEquals(listOf(SkuTypes.DEFAULT_LAUNCHER, SkuTypes.UPDATE_LAUNCHER), tips.map { it.type })

        setOtherHomeDefault(false)
        provider.onTick(System.currentTimeMillis())
        assertEquals(2, tips.size)
    }

    @Test
    fun theTipActionsOpenTheDownloadPageTheStoreAndTheHomeChooser() {
        setOtherHomeDefault(true)
        provider.onTick(System.currentTimeMillis())
        val (home, update) = tips
        update.callback(update, null)
        assertEquals(Uri.parse("https://downloads.example/releases"), shadowOf(app).nextStartedActivity.data)

        val store = ComponentName("com.android.vending", "com.android.vending.Store")
        shadowOf(app.packageManager).addActivityIfNotPresent(store)
        shadowOf(app.packageManager).addIntentFilterForActivity(store, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("market")
        })
        update.callback(update, null)
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(store, opened.component)
        assertEquals(Uri.parse("market://details?id=dralalio.launcher"), opened.data)

        home.callback(home, null)
        assertEquals(Settings.ACTION_HOME_SETTINGS, shadowOf(app).nextStartedActivity.action)
        idle(1)
        setOtherHomeDefault(false)
        idle(2)
        assertEquals(listOf(SkuTypes.UPDATE_LAUNCHER), tips.map { it.type })
    }

    @Test
    fun theChangelogTipOpensItsDialogWithTheAnimationAndLink() {
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        container.preferences.edit().putInt("dralalio.launcher.key.CHANGELOG_VERSION_CODE", 300).commit()
        val source = UpdateTipProvider(container)
        val tip = tips.single { it.type == SkuTypes.CHANGELOG }
        assertEquals(SkuTypes.CHANGELOG, tip.type)

        tip.callback(tip, null)
        idle(1)
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        assertTrue(content.texts().containsAll(listOf("New fonts", "The launcher has new fonts: pick one in the settings.")))
        val animation = content.findViewById<LottieAnimationView>(dralalio.launcher.R.id.animation_view)
        val end = System.currentTimeMillis() + 5000
        while (animation.composition == null && System.currentTimeMillis() < end) idle(1)
        assertNotNull(animation.composition)

        content.findViewById<View>(dralalio.launcher.R.id.dialog_positive).performClick()
        assertEquals(Uri.parse("https://medium.com/p/3593149dbfbb"), shadowOf(app).nextStartedActivity.data)
        assertFalse(source.isTipVisible(SkuTypes.CHANGELOG))
    }

    @Test
    fun aShownHintStaysHiddenAndBitZeroAlsoNeedsThePurchase() {
        val flags = container.onboardingFlags
        assertTrue(flags.shouldShowFlag(4))
        flags.addFlag(4)
        assertFalse(flags.shouldShowFlag(4))
        assertFalse(OnboardingFlags(container.preferences, container.billingManager.config).shouldShowFlag(4))
        assertTrue(flags.shouldShowFlag(2))
        assertFalse(flags.shouldShowFlag(1))
        assertFalse(flags.shouldShowFlag(3))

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
