package dralalio.launcher.purchase

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.purchase.BillingManager.Companion.SKU_IAP
import app.purchase.BillingManager.Companion.SKU_SUB
import app.purchase.PromotionBanner
import app.purchase.PurchaseHelper
import app.purchase.PurchaseHelper.PurchaseState
import com.android.billingclient.api.SkuDetails
import dralalio.launcher.R
import dralalio.launcher.TestLauncherApplication
import dralalio.launcher.purchase.ui.PurchaseProActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The purchase screen against the billing and server stand-ins (TestLauncherApplication). */
@RunWith(RobolectricTestRunner::class)
class PurchaseScreenTest {
    private val app by lazy { RuntimeEnvironment.getApplication() as TestLauncherApplication }
    private val events get() = ShadowLog.getLogsForTag("Analytics").map { it.msg }
    private val checks get() = app.server.requests.filter { it.startsWith("/api/check-sku") }

    @Before
    fun online() = setOnline(true)

    private fun setOnline(online: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        if (online) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        if (online) shadowOf(cm).networkCallbacks.toList().forEach { it.onAvailable(cm.activeNetwork!!) }
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(5)
        }
    }

    private fun PurchaseProActivity.shown(id: Int) =
        findViewById<TextView>(id).takeIf { it.visibility == View.VISIBLE }?.text?.toString()

    private fun View.texts(): List<String> = when (this) {
        is TextView -> listOf(text.toString())
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> emptyList()
    }

    private fun openLoaded(): PurchaseProActivity {
        val screen = Robolectric.buildActivity(PurchaseProActivity::class.java).setup().get()
        waitFor("the buy options") { screen.shown(R.id.purchase_sub_button)?.contains("week") == true }
        return screen
    }

    private fun dialogShows(screen: PurchaseProActivity, title: String) =
        title in screen.findViewById<View>(android.R.id.content).texts()

    @Test
    fun showsTheBuyOptionsWithPricesAndABuyEndsUnpaid() {
        val controller = Robolectric.buildActivity(PurchaseProActivity::class.java).create()
        val screen = controller.get()
        assertEquals("Waiting for connection…", screen.shown(R.id.purchase_status))
        controller.start().resume().visible()
        waitFor("the buy options") { screen.shown(R.id.purchase_sub_button)?.contains("week") == true }
        assertEquals("Buy once\n€9.99 / lifetime", screen.shown(R.id.purchase_iap_button))
        assertEquals("Try one week for free\nthen €1.99 / month", screen.shown(R.id.purchase_sub_button))

        screen.findViewById<View>(R.id.purchase_sub_button).performClick()
        waitFor("the billing flow") { "pro_purchase_flow_open" in events }
        assertEquals(listOf("/api/check-sku {\"sku\":\"$SKU_SUB\",\"version\":\"402\"}"), checks)
        assertEquals(listOf("pro_purchase_flow_sub_open", "pro_purchase_flow_open"), events)
        waitFor("the buy options again") { screen.shown(R.id.purchase_iap_button) != null }
        assertFalse(app.container.proStatus().isPro())
    }

    @Test
    fun aServerFailureShowsTheServerErrorDialog() {
        val screen = openLoaded()
        app.server.failing = true
        screen.findViewById<View>(R.id.purchase_iap_button).performClick()
        waitFor("the server error") { dialogShows(screen, "The server can't be reached") }
        assertFalse("pro_purchase_flow_open" in events)
    }

    @Test
    fun offlineItWaitsForConnectivityAndReopens() {
        val screen = openLoaded()
        setOnline(false)
        app.server.failing = true
        screen.findViewById<View>(R.id.purchase_iap_button).performClick()
        waitFor("waiting") { screen.shown(R.id.purchase_status) == "Waiting for connection…" }
        assertFalse("pro_purchase_flow_open" in events)

        app.server.failing = false
        setOnline(true)
        waitFor("the billing flow") { "pro_purchase_flow_open" in events }
        assertEquals(2, checks.size)
    }

    @Test
    fun aUserWithProGetsTheProOwnedDialog() {
        app.store.recordPurchase(app.packageName, SKU_IAP, "inapp")
        val screen = Robolectric.buildActivity(PurchaseProActivity::class.java).setup().get()
        waitFor("pro") { screen.shown(R.id.purchase_status) == "Pro is unlocked. Thank you!" }
        assertTrue(app.container.proStatus().isPro())
        assertTrue(app.server.requests.single().startsWith("/api/verify-purchase"))

        screen.findViewById<View>(R.id.purchase_iap_button).performClick()
        waitFor("the pro-owned dialog") { dialogShows(screen, "You already have pro") }
        assertTrue(checks.isEmpty())
    }

    @Test
    fun statesFollowTheirPriority() {
        val activity = Robolectric.buildActivity(PurchaseProActivity::class.java).get()
        val states = mutableListOf<PurchaseState>()
        val helper = PurchaseHelper(app.container, object : PurchaseHelper.StateListener {
            override fun onStateChanged(state: PurchaseState) {
                states += state
            }
        }, activity, listOf(SKU_SUB), listOf(SKU_IAP))
        helper.notifyStateChanged()
        helper.start()
        assertEquals(listOf(PurchaseState.BILLING_CLIENT_NOT_READY, PurchaseState.WAITING_FOR_CONNECTION), states.take(2))
        waitFor("the connection") { states.last() == PurchaseState.SHOW_BUY_ANY }
        helper.setBuying(true)
        helper.notifyStateChanged()
        assertEquals(PurchaseState.BUYING, states.last())
        helper.setBuyAnyForced(true)
        assertEquals(PurchaseState.SHOW_BUY_ANY, states.last())

        app.getSharedPreferences("remote_config", 0).edit().putBoolean("only_show_sub_plan", true).commit()
        val subOnly = PurchaseHelper(app.container, object : PurchaseHelper.StateListener {
            override fun onStateChanged(state: PurchaseState) {
                states += state
            }
        }, activity, listOf(SKU_SUB), listOf(SKU_IAP))
        subOnly.notifyStateChanged()
        assertEquals(PurchaseState.SHOW_BUY_SUB, states.last())
    }

    @Test
    fun pricesAreFormattedUnderTheTitle() {
        val details = SkuDetails("{\"productId\":\"$SKU_SUB\",\"type\":\"subs\",\"price\":\"€1.99\"}")
        assertEquals("Title", PromotionBanner.formatPrice(app, "Title", null, true, true).toString())
        val text = PromotionBanner.formatPrice(app, "Title", details, shortenPeriod = true, freeTrial = true) as Spanned
        assertEquals("Title\nthen €1.99 / month", text.toString())
        val span = text.getSpans(0, text.length, RelativeSizeSpan::class.java).single()
        assertEquals("then €1.99 / month", text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString())
        assertEquals(6f / 7f, span.sizeChange)
        assertEquals("Title\n€1.99 / lifetime",
            PromotionBanner.formatPrice(app, "Title", details, shortenPeriod = false, freeTrial = false).toString())
        assertThrows(IllegalStateException::class.java) {
            PromotionBanner.formatPrice(app, "Title", details, shortenPeriod = false, freeTrial = true)
        }
    }
}
