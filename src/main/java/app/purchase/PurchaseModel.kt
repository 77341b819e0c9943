package app.purchase

import dralalio.launcher.core.AppContainer
import dralalio.launcher.util.JsonMediaType
import dralalio.launcher.util.ServerConnectionException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import kotlin.coroutines.Continuation
import dralalio.launcher.savesystem.Purchase as VerifiedPurchase

/** A purchase as the store reports it. */
typealias Purchase = com.android.billingclient.api.Purchase

object PurchaseFlow {
    /** Whoever started a purchase that is being verified. */
    interface PurchaseCallback
}

/**
 * The verified purchases: each purchase the store reports is sent to the app's server once, and
 * what it confirms is kept in the Purchase table until the store no longer reports it. Pro is owned
 * while a verified purchase is kept.
 */
class PurchaseModel(private val container: AppContainer, private val billing: BillingManager) {

    @Volatile
    var verificationRunning = false
        private set
    @Volatile
    var verificationFailed = false
        private set
    /** The kept purchases, read from the table when the container starts (on the IO threads). */
    @Volatile
    private var verified: List<VerifiedPurchase>? = null
    private val dao get() = container.database.purchaseDao()

    init {
        container.launch(Dispatchers.IO) {
            kept()
            onPurchasesChanged()
        }
    }

    @Synchronized
    private fun kept() = verified ?: dao.getAll().also { verified = it }

    fun isProPurchased() = verified.orEmpty().any { it.jwt != null && billing.proPurchaseTypeFor(it.sku) != null }

    /** Verifies the purchases that aren't in the table yet. */
    fun compareWithDatabaseAndVerifyIfNeeded(purchases: List<Purchase>) {
        verificationRunning = true
        @Suppress("UNCHECKED_CAST")
        container.launch(block = CompareWithDatabaseLambda(this, purchases, null) as suspend CoroutineScope.() -> Unit)
            // The lambda resumes on the IO threads, so it ends there.
            .invokeOnCompletion {
                container.launch {
                    verificationRunning = false
                    billing.notifyStateListeners()
                }
            }
    }

    /** Verifies a purchase that a billing flow has just made. */
    fun verifyNewPurchase(purchase: Purchase, callback: PurchaseFlow.PurchaseCallback) {
        @Suppress("UNCHECKED_CAST")
        container.launch(block = VerifyPurchaseLambda(purchase, null, this, null, callback) as suspend CoroutineScope.() -> Unit)
    }

    /** Verifies one purchase on the IO threads; resumes [continuation] when done. */
    fun verifyPurchase(purchase: Purchase, continuation: Continuation<*>): Any? {
        val call: suspend () -> Unit = {
            if (withContext(Dispatchers.IO) { verify(purchase) }) onPurchasesChanged()
        }
        @Suppress("UNCHECKED_CAST")
        return (call as (Continuation<*>) -> Any?)(continuation)
    }

    fun onPurchasesChanged() {
        container.launch { billing.notifyStateListeners() }
    }

    /** Asks the server to verify [purchase] (blocking) and keeps it when confirmed. */
    @Synchronized
    private fun verify(purchase: Purchase): Boolean {
        if (kept().any { it.purchaseToken == purchase.purchaseToken }) return false
        val sku = purchase.skus.first()
        val body = JSONObject().put("sku", sku).put("purchaseToken", purchase.purchaseToken).put("orderId", purchase.orderId)
        val request = okhttp3.Request.Builder().url("https://app.example/api/verify-purchase")
            .post(HttpRequestBody.create(body.toString(), JsonMediaType.jsonMediaType)).build()
        return try {
            val jwt = (billing.openConnection(request) as HttpResponse).use { it.body!!.string() }
            val entity = VerifiedPurchase(purchase.purchaseToken, sku, purchase.purchaseTime, purchase.orderId, jwt, 0)
            dao.insert(entity)
            verified = kept() + entity
            verificationFailed = false
            true
        } catch (e: ServerConnectionException) {
            verificationFailed = true
            false
        }
    }

    /** Drops the kept purchases whose token isn't in [tokens]; true when one was dropped. */
    @Synchronized
    private fun dropAllBut(tokens: List<String>): Boolean {
        val (held, gone) = kept().partition { it.purchaseToken in tokens }
        gone.forEach { dao.delete(it) }
        verified = held
        return gone.isNotEmpty()
    }

    companion object {
        /**
         * Compares the store's [purchases] with the table: drops the kept ones the store no longer
         * reports and verifies each one not kept yet; true when the table changed.
         */
        fun verifyPurchases(model: PurchaseModel, purchases: List<*>): Boolean {
            val held = purchases.filterIsInstance<Purchase>()
            val dropped = model.dropAllBut(held.map { it.purchaseToken })
            return held.map { model.verify(it) }.any { it } || dropped
        }
    }
}
