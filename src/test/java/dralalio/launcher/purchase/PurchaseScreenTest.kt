/*
 * Tests the pro purchase screen, PurchaseHelper's choice of state and PromotionBanner's price
 * text. They run against the billing service (app.store) and the HTTP server (app.server) that
 * TestLauncherApplication installs. Before each test the active network is given internet
 * capability. waitFor then polls conditions while running the main looper, because billing and
 * server answers arrive across threads and the looper. Analytics events come from log lines under
 * the tag "Analytics", and server calls from the server's recorded request lines. Restart tests
 * build a second AppContainer over the same database and put it into the application.
 */
package dralalio.launcher.purchase

import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.purchase.ActionTile
import app.purchase.Apps.io
import app.purchase.BillingManager.Companion.SKU_IAP
import app.purchase.BillingManager.Companion.SKU_SUB
import app.purchase.PromotionBanner
import app.purchase.PurchaseHelper
import app.purchase.PurchaseHelper.PurchaseState
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.vending.billing.InAppBillingService
import dralalio.launcher.R
import dralalio.launcher.TestLauncherApplication
import dralalio.launcher.core.AppContainer
import dralalio.launcher.purchase.ui.PurchaseProActivity
import dralalio.launcher.ui.HomeActivity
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
import org.robolectric.util.ReflectionHelpers.setField

/** The purchase screen against the billing and server stand-ins (TestLauncherApplication). */
@RunWith(RobolectricTestRunner::class)
class PurchaseScreenTest {
    /**
     * The application is cast only when a test first uses it.
     */
    private val app by lazy { RuntimeEnvironment.getApplication() as TestLauncherApplication }
    /**
     * Both getters read afresh on every access, so each assertion sees the latest log and
     * requests.
     */
    private val events get() = ShadowLog.getLogsForTag("Analytics").map { it.msg }
    /**
     * Each request is recorded as its path followed by its body (see the check-sku assertion), so
     * a prefix match picks out the price checks.
     */
    private val checks get() = app.server.requests.filter { it.startsWith("/api/check-sku") }

    @Before
    fun online() = setOnline(true)

    /**
     * Replaces the active network's capabilities: with INTERNET when online, and with none when
     * offline. Going offline fires no callback. Going online calls onAvailable on every registered
     * callback, iterating over a copy so callbacks that change the registrations don't disturb the
     * loop.
     */
    private fun setOnline(online: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        if (online) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        if (online) shadowOf(cm).networkCallbacks.toList().forEach { it.onAvailable(cm.activeNetwork!!) }
    }

    /**
     * Polls for up to 10 s. Each round runs main-looper tasks due within 100 ms, then sleeps 5 ms
     * so worker threads can move on. On timeout it throws IllegalStateException naming what.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(5)
        }
    }

    /**
     * Gives null for a hidden view, so a hidden button counts as not shown.
     */
    private fun PurchaseProActivity.shown(id: Int) =
        findViewById<TextView>(id).takeIf { it.visibility == View.VISIBLE }?.text?.toString()

    /**
     * Collects the text of every TextView under the view, depth first. Buttons are TextViews, so
     * they are included.
     */
    private fun View.texts(): List<String> = when (this) {
        is TextView -> listOf(text.toString())
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> emptyList()
    }

    /**
     * The subscription button mentions "week" only once prices have loaded. This is the point
     * where buy clicks are tested.
     */
    private fun openLoaded(): PurchaseProActivity {
        val screen = Robolectric.buildActivity(PurchaseProActivity::class.java).setup().get()
        waitFor("the buy options") { screen.shown(R.id.purchase_sub_button)?.contains("week") == true }
        return screen
    }

    private fun dialogShows(screen: PurchaseProActivity, title: String) =
        title in screen.findViewById<View>(android.R.id.content).texts()

    /** The test's own purchase, which the app verifies (it asks the store when it starts); gives its token. */
    private fun buyPro() = app.store.recordPurchase(app.packageName, SKU_IAP, "inapp").also {
        waitFor("pro") { app.container.proStatus().isPro() }
    }

    /** A new application start over the same database: a second container, which the home activity takes. */
    private fun restart() = AppContainer(app).also { setField(app, "container", it) }

    /** Opens the drawer of a new home activity; waits for Settings with the Upgrade tile or without it. */
    private fun drawerShows(upgrade: Boolean) {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.findViewById<View>(R.id.action_button).performClick()
        val pages = app.container.pageListController
        // The drawer holds three action tiles when Upgrade is offered and two when it isn't.
        waitFor("the drawer") { pages.itemList.items.count { it is ActionTile } == if (upgrade) 3 else 2 }
    }

    @Test
    fun aKeptPurchaseMakesProAtTheNextStartBeforeTheStoreAnswers() {
        buyPro()
        val restarted = restart()
        // Read off the main thread: the store's answer needs the main looper, which doesn't run here.
        repeat(500) { if (!restarted.proStatus().isPro()) Thread.sleep(10) }
        assertTrue(restarted.proStatus().isPro())
        drawerShows(upgrade = false)
    }

    @Test
    fun aKeptPurchaseTheStoreNoLongerHoldsIsDroppedAtTheNextStart() {
        buyPro()
        val service = ComponentName("com.android.vending", InAppBillingService::class.java.name)
        val bind = Intent(InAppBillingService.ACTION).setPackage(service.packageName).setComponent(service)
        // The billing intent now binds to a new, empty billing service, so the store holds no
        // purchase at the next start.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, service, InAppBillingService())
        val restarted = restart()
        // The restarted container must both drop pro and delete the kept purchase row.
        waitFor("the drop") { !restarted.proStatus().isPro() && io { restarted.database.purchaseDao().getAll() }.isEmpty() }
        drawerShows(upgrade = true)
    }

    @Test
    fun theServerRefusesATokenThatIsNotAHeldPurchaseToken() {
        val token = buyPro()
        val billing = app.container.billingManager
        // From a billing flow, not held by the store: its token is the held purchase's sku.
        val forged = Purchase("{\"productId\":\"$SKU_IAP\",\"purchaseToken\":\"$SKU_IAP\",\"orderId\":\"GPA.1\"}", "")
        billing.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build(), mutableListOf(forged))
        waitFor("the refusal") { billing.hasVerificationFailed() }
        // The refused purchase is not saved. Only the real purchase's token remains.
        assertEquals(listOf(token), io { app.container.database.purchaseDao().getAll() }.map { it.purchaseToken })
    }

    @Test
    fun showsTheBuyOptionsWithPricesAndABuyEndsUnpaid() {
        val controller = Robolectric.buildActivity(PurchaseProActivity::class.java).create()
        val screen = controller.get()
        // Before start, the screen only waits for a connection.
        assertEquals("Waiting for connection…", screen.shown(R.id.purchase_status))
        controller.start().resume().visible()
        waitFor("the buy options") { screen.shown(R.id.purchase_sub_button)?.contains("week") == true }
        // Prices come from the billing service. The subscription line names the free week and then
        // the monthly price.
        assertEquals("Buy once\n€9.99 / lifetime", screen.shown(R.id.purchase_iap_button))
        assertEquals("Try one week for free\nthen €1.99 / month", screen.shown(R.id.purchase_sub_button))

        screen.findViewById<View>(R.id.purchase_sub_button).performClick()
        waitFor("the billing flow") { "pro_purchase_flow_open" in events }
        // A buy first asks the server with one check-sku request carrying the sku and the version.
        // Only then does the billing flow open, logging the subscription event before the general
        // one.
        assertEquals(listOf("/api/check-sku {\"sku\":\"$SKU_SUB\",\"version\":\"402\"}"), checks)
        assertEquals(listOf("pro_purchase_flow_sub_open", "pro_purchase_flow_open"), events)
        // The flow ends without a purchase, the buy options come back and pro stays off.
        waitFor("the buy options again") { screen.shown(R.id.purchase_iap_button) != null }
        assertFalse(app.container.proStatus().isPro())
    }

    @Test
    fun aServerFailureShowsTheServerErrorDialog() {
        val screen = openLoaded()
        app.server.failing = true
        screen.findViewById<View>(R.id.purchase_iap_button).performClick()
        // With the server failing, the click ends in the server error dialog, and no billing flow
        // opens.
        waitFor("the server error") { dialogShows(screen, "The server can't be reached") }
        assertFalse("pro_purchase_flow_open" in events)
    }

    @Test
    fun offlineItWaitsForConnectivityAndReopens() {
        val screen = openLoaded()
        setOnline(false)
        app.server.failing = true
        screen.findViewById<View>(R.id.purchase_iap_button).performClick()
        // Offline, a failed check puts the screen back into waiting.
        waitFor("waiting") { screen.shown(R.id.purchase_status) == "Waiting for connection…" }
        assertFalse("pro_purchase_flow_open" in events)

        app.server.failing = false
        setOnline(true)
        waitFor("the billing flow") { "pro_purchase_flow_open" in events }
        // Back online, the screen retries by itself. Two check-sku requests reach the server: the
        // one before the wait and the one after reconnecting.
        assertEquals(2, checks.size)
    }

    @Test
    fun aUserWithProGetsTheProOwnedDialog() {
        app.store.recordPurchase(app.packageName, SKU_IAP, "inapp")
        val screen = Robolectric.buildActivity(PurchaseProActivity::class.java).setup().get()
        // A purchase held by the store before the screen opens is verified through exactly one
        // verify-purchase request, and the status shows pro.
        waitFor("pro") { screen.shown(R.id.purchase_status) == "Pro is unlocked. Thank you!" }
        assertTrue(app.container.proStatus().isPro())
        assertTrue(app.server.requests.single().startsWith("/api/verify-purchase"))

        screen.findViewById<View>(R.id.purchase_iap_button).performClick()
        waitFor("the pro-owned dialog") { dialogShows(screen, "You already have pro") }
        // With pro, the buy button shows the pro-owned dialog and sends no check-sku request.
        assertTrue(checks.isEmpty())
    }

    @Test
    fun statesFollowTheirPriority() {
        // The activity is only built, not created. It serves as the helper's context.
        val activity = Robolectric.buildActivity(PurchaseProActivity::class.java).get()
        val states = mutableListOf<PurchaseState>()
        val helper = PurchaseHelper(app.container, object : PurchaseHelper.StateListener {
            override fun onStateChanged(state: PurchaseState) {
                states += state
            }
        }, activity, listOf(SKU_SUB), listOf(SKU_IAP))
        helper.notifyStateChanged()
        helper.start()
        // Notifying before start reports WAITING_FOR_CONNECTION first.
        assertEquals(PurchaseState.WAITING_FOR_CONNECTION, states.first())
        waitFor("the connection") { states.last() == PurchaseState.SHOW_BUY_ANY }
        helper.setBuying(true)
        // setBuying doesn't notify by itself, so an explicit notify is needed.
        helper.notifyStateChanged()
        assertEquals(PurchaseState.BUYING, states.last())
        helper.setBuyAnyForced(true)
        // setBuyAnyForced notifies by itself, and forced buy-any outranks BUYING.
        assertEquals(PurchaseState.SHOW_BUY_ANY, states.last())

        app.getSharedPreferences("remote_config", 0).edit().putBoolean("only_show_sub_plan", true).commit()
        val subOnly = PurchaseHelper(app.container, object : PurchaseHelper.StateListener {
            override fun onStateChanged(state: PurchaseState) {
                states += state
            }
        }, activity, listOf(SKU_SUB), listOf(SKU_IAP))
        subOnly.notifyStateChanged()
        // With only_show_sub_plan set in remote_config, a new helper picks SHOW_BUY_SUB without
        // being started.
        assertEquals(PurchaseState.SHOW_BUY_SUB, states.last())
    }

    @Test
    fun pricesAreFormattedUnderTheTitle() {
        val details = SkuDetails("{\"productId\":\"$SKU_SUB\",\"type\":\"subs\",\"price\":\"€1.99\"}")
        // Without details, the title comes back unchanged.
        assertEquals("Title", PromotionBanner.formatPrice(app, "Title", null, true, true).toString())
        val text = PromotionBanner.formatPrice(app, "Title", details, shortenPeriod = true, freeTrial = true) as Spanned
        // The price line follows the title after a newline. A free trial adds "then", and the
        // shortened period reads "/ month".
        assertEquals("Title\nthen €1.99 / month", text.toString())
        val span = text.getSpans(0, text.length, RelativeSizeSpan::class.java).single()
        assertEquals("then €1.99 / month", text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString())
        // One RelativeSizeSpan of 6/7 covers exactly the price line.
        assertEquals(6f / 7f, span.sizeChange)
        // Without shortenPeriod the period reads "/ lifetime".
        assertEquals("Title\n€1.99 / lifetime",
            PromotionBanner.formatPrice(app, "Title", details, shortenPeriod = false, freeTrial = false).toString())
        // A free trial without a shortened period throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) {
            PromotionBanner.formatPrice(app, "Title", details, shortenPeriod = false, freeTrial = true)
        }
    }
}
