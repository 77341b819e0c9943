package app.purchase

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClient.SkuType
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import dralalio.launcher.core.AppContainer
import dralalio.launcher.util.BRException
import dralalio.launcher.util.ServerConnectionException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import java.io.Closeable
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

enum class ProPurchaseType { PRO_SUB, PRO_IAP }

/** Whether this user has pro: the verified purchases say so. */
class ProStatus(private val billing: BillingManager) {
    fun isPro() = billing.isProPurchased()
}

class Promo(val endTime: Long)

class BillingConfig(val billing: BillingManager) {
    /** Offers are made only while the store is connected. */
    val isActive get() = billing.isReady() && !billing.isConnecting()

    /** The app drawer's Upgrade tile shows while pro is not bought. */
    val isShowUpgrade get() = !billing.isProPurchased()
}

/**
 * Pro purchases: Play's BillingClient for the store side, the app's server for checking skus and
 * verifying purchases (at the address the SERVER_ADDRESS setting names), PurchaseModel for the
 * verified purchases.
 */
class BillingManager(private val container: AppContainer) : PurchasesUpdatedListener, BillingClientStateListener,
    PurchaseFlow.PurchaseCallback {

    interface PurchaseStateListener {
        fun onStateUpdated(update: PurchaseUpdate)
    }

    interface BillingConnectionListener {
        fun onConnected()
    }

    /** The purchases the store holds; finished once a billing flow has ended. */
    class PurchaseUpdate(val purchases: List<Purchase>, private val finished: Boolean) {
        private val subscriptions get() = purchases.filter { it.skus.contains(SKU_SUB) }
        fun isFinished() = finished
        fun hasSubscription() = subscriptions.isNotEmpty()
        fun isAcknowledged() = purchases.all { it.isAcknowledged }
        fun isExpired() = subscriptions.none { it.isAutoRenewing }
        fun hasInApp() = purchases.any { it.skus.contains(SKU_IAP) }
    }

    private val http = OkHttpClient()
    private val model = PurchaseModel(container, this)
    private val stateListeners = mutableListOf<PurchaseStateListener>()
    private val connectionListeners = mutableListOf<BillingConnectionListener>()
    private var client: BillingClient? = null
    private var connecting = false
    private var setup = CompletableDeferred<BillingResult>()
    private var update = PurchaseUpdate(emptyList(), false)

    val config = BillingConfig(this)
    val promo get() = Promo(container.remoteConfig().getLong("promo_end_time") ?: 0L)
    val isPromoAvailable get() = promo.endTime > System.currentTimeMillis()

    init {
        // The store is asked for its purchases when the app starts.
        connect()
    }

    /** Connects to the store, which then gives its purchases; once connected, asks for them again. */
    fun connect() {
        val c = client ?: BillingClient.newBuilder(container.context).setListener(this).enablePendingPurchases().build()
            .also { client = it }
        if (c.isReady) {
            container.launch { loadPurchases() }
        } else if (!connecting) {
            connecting = true
            c.startConnection(this)
        }
    }

    fun isReady() = client != null
    fun isConnecting() = connecting
    fun hasVerificationFailed() = model.verificationFailed
    fun isVerificationRunning() = model.verificationRunning
    fun getPurchaseUpdate() = update
    fun isProPurchased() = model.isProPurchased()

    fun addPurchaseStateListener(listener: PurchaseStateListener) {
        stateListeners += listener
    }

    fun addBillingConnectionListener(listener: BillingConnectionListener) {
        connectionListeners += listener
    }

    fun notifyStateListeners() = stateListeners.toList().forEach { it.onStateUpdated(update) }

    override fun onBillingSetupFinished(result: BillingResult) {
        connecting = false
        setup.complete(result)
        if (result.responseCode == BillingResponseCode.OK) {
            container.launch { loadPurchases() }
        }
        connectionListeners.toList().forEach { it.onConnected() }
    }

    override fun onBillingServiceDisconnected() {
        connecting = false
        setup = CompletableDeferred()
    }

    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        update = PurchaseUpdate(purchases ?: update.purchases, true)
        if (result.responseCode == BillingResponseCode.OK) purchases?.forEach { model.verifyNewPurchase(it, this) }
        notifyStateListeners()
    }

    private suspend fun loadPurchases() {
        var answered = true
        val purchases = listOf(SkuType.INAPP, SkuType.SUBS).flatMap { type ->
            suspendCancellableCoroutine<List<Purchase>> { cont ->
                ready().queryPurchasesAsync(type) { result, list ->
                    answered = answered && result.responseCode == BillingResponseCode.OK
                    cont.resume(list)
                }
            }
        }
        update = PurchaseUpdate(purchases, false)
        // Only a full answer is compared with the table: a store that can't answer drops nothing.
        if (answered) model.compareWithDatabaseAndVerifyIfNeeded(purchases)
        notifyStateListeners()
    }

    /** The connected client; waits for the connection and throws when it failed. */
    private suspend fun client(): BillingClient {
        connect()
        val result = setup.await()
        if (result.responseCode != BillingResponseCode.OK) {
            setup = CompletableDeferred()
            throw BRException(result)
        }
        return ready()
    }

    private fun ready() = client!!

    /** Whether the subscription offers this user a free trial. */
    suspend fun checkFreeTrialAvailable(): Boolean =
        querySkuDetails(listOf(SKU_SUB), true).any { it.freeTrialPeriod.isNotEmpty() }

    suspend fun querySkuDetails(skus: List<String>, subs: Boolean): List<SkuDetails> {
        val params = SkuDetailsParams.newBuilder().setSkusList(skus).setType(if (subs) SkuType.SUBS else SkuType.INAPP).build()
        val c = client()
        return suspendCancellableCoroutine { cont ->
            c.querySkuDetailsAsync(params) { result, list ->
                if (result.responseCode == BillingResponseCode.OK) cont.resume(list ?: emptyList())
                else cont.resumeWithException(BRException(result))
            }
        }
    }

    suspend fun launchBillingFlow(activity: Activity, details: SkuDetails) {
        val result = client().launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(details).build())
        if (result.responseCode != BillingResponseCode.OK) throw BRException(result)
    }

    fun proPurchaseTypeFor(sku: String) = when (sku) {
        SKU_SUB -> ProPurchaseType.PRO_SUB
        SKU_IAP -> ProPurchaseType.PRO_IAP
        else -> null
    }

    /**
     * Sends a request to the app's server (blocking) and hands back the response. It goes to the
     * address the SERVER_ADDRESS setting names; a failed connection or answer throws.
     */
    fun openConnection(request: HttpRequest): Closeable {
        val server = container.preferences.getString(SERVER_ADDRESS, DEFAULT_SERVER)!!.toHttpUrl()
        val url = request.url.newBuilder().scheme(server.scheme).host(server.host).port(server.port).build()
        val response = try {
            http.newCall(request.newBuilder().url(url).build()).execute()
        } catch (e: IOException) {
            throw ServerConnectionException(true, e)
        }
        if (!response.isSuccessful) {
            response.close()
            throw ServerConnectionException(response.code >= 500, message = "Server answered ${response.code}")
        }
        return response
    }

    companion object {
        const val SKU_SUB = "pro_subscription"
        const val SKU_IAP = "pro_lifetime"
        const val SERVER_ADDRESS = "dralalio.launcher.key.SERVER_ADDRESS"
        const val DEFAULT_SERVER = "https://app.example"
    }
}
