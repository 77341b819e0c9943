/*
 * Runs a purchase screen. It connects a billing manager, then loads product details and free-trial
 * availability in coroutines launched on the activity. It reduces billing status and a few local
 * flags to one PurchaseState, which it reports to a StateListener. The state is never stored:
 * notifyStateChanged recomputes it after each flag change. start must run first, because it
 * connects, registers this object as a listener and begins both loads. openPurchaseDialog keeps
 * the requested sku in pendingMessage, so the flow can reopen itself once product details arrive
 * or connectivity returns.
 */
package app.purchase

import dralalio.launcher.backend.model.common.CheckSkuRequest
import dralalio.launcher.core.AppContainer
import dralalio.launcher.purchase.ui.PurchaseProActivity
import dralalio.launcher.util.BRException
import dralalio.launcher.util.JsonMediaType
import dralalio.launcher.util.PurchaseUtils
import dralalio.launcher.util.ServerConnectionException
import com.android.billingclient.api.SkuDetails
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Acts as both the purchase-state listener and the connection listener of the billing manager, so
 * billing events flow back into notifyStateChanged.
 */
class PurchaseHelper(private val launcherContext: AppContainer,
                     private val stateListener: StateListener,
                     private val activity: PurchaseProActivity, private val subSkus: List<String>,
                     private val inAppSkus: List<String>)
    : BillingManager.PurchaseStateListener, BillingManager.BillingConnectionListener {
    // state
    private var pendingMessage: String? = null
    /**
     * Holds the running free-trial load, so a new call to loadFreeTrialState can cancel it before
     * starting another.
     */
    private var freeTrialJob: Job? = null
    /**
     * Checked on entry and set true only after the retry block completes, so after one successful
     * free-trial check, later calls return at once.
     */
    private var freeTrialLoading: Boolean = false
    /**
     * Holds the running sku load, so a new call to loadSkuDetails can cancel it before starting
     * another.
     */
    private var skuJob: Job? = null
    private var connecting: Boolean = false
    /**
     * Set only when at least one SkuDetails was stored, and both the sku load and
     * openPurchaseDialog gate on it.
     */
    private var skuReady: Boolean = false
    private var subFreeTrialAvailable: Boolean = false
    private var buyAnyForced: Boolean = false
    private var buying: Boolean = false

    private val delayer = launcherContext.connectivityHelper()
    private val billingManager = launcherContext.billingManager()
    private val skuDetailsMap: HashMap<String, SkuDetails> = HashMap()
    /**
     * If the remote value is null, the elvis yields false and showBuyAny becomes true; a value of
     * true makes computeState fall back to SHOW_BUY_SUB.
     */
    private val showBuyAny = !(launcherContext.remoteConfig().getBoolean("only_show_sub_plan") ?: false)

    enum class PurchaseState {
        NONE, BUYING, SHOW_RESUBSCRIBE, SHOW_BUY_SUB, SHOW_BUY_ANY, SHOW_PRO_UNLOCKED,
        WAITING_FOR_CONNECTION, VERIFICATION_RUNNING, VERIFICATION_FAILED, BILLING_CLIENT_NOT_READY
    }

    /**
     * The checks run in order and the first match wins. For example, a failed verification while
     * buyAnyForced is true yields VERIFICATION_FAILED, and BUYING only appears when nothing is
     * unlocked yet.
     */
    private fun computeState(): PurchaseState {
        if (!billingManager.isReady()) {
            return PurchaseState.BILLING_CLIENT_NOT_READY
        }
        if (billingManager.isConnecting() || connecting) {
            return PurchaseState.WAITING_FOR_CONNECTION
        }
        if (billingManager.hasVerificationFailed()) {
            return PurchaseState.VERIFICATION_FAILED
        }
        if (billingManager.isVerificationRunning()) {
            return PurchaseState.VERIFICATION_RUNNING
        }
        if (buyAnyForced) {
            return PurchaseState.SHOW_BUY_ANY
        }
        val purchaseUpdate = billingManager.getPurchaseUpdate()
        // A subscription that exists but is neither acknowledged nor expired asks the user to
        // resubscribe before any pro-unlocked check.
        if (purchaseUpdate.hasSubscription() && !purchaseUpdate.isAcknowledged() && !purchaseUpdate.isExpired()) {
            return PurchaseState.SHOW_RESUBSCRIBE
        }
        if (purchaseUpdate.hasInApp() || billingManager.isProPurchased()) {
            return PurchaseState.SHOW_PRO_UNLOCKED
        }
        if (buying) {
            return PurchaseState.BUYING
        }
        if (showBuyAny) {
            return PurchaseState.SHOW_BUY_ANY
        }
        return PurchaseState.SHOW_BUY_SUB
    }

    override fun onConnected() {
        notifyStateChanged()
    }

    /**
     * Does not notify the listener, so callers must call notifyStateChanged themselves for the UI
     * to see the change.
     */
    fun setBuying(buying: Boolean) {
        this.buying = buying
    }

    fun setBuyAnyForced(buyAnyForced: Boolean) {
        this.buyAnyForced = buyAnyForced
        notifyStateChanged()
    }

    fun setSubFreeTrialAvailable(subFreeTrialAvailable: Boolean) {
        this.subFreeTrialAvailable = subFreeTrialAvailable
    }

    fun isSubFreeTrialAvailable() = subFreeTrialAvailable
    fun getBillingManager() = billingManager
    /**
     * Returns the mutable map itself, the same instance that loadSkuDetails fills.
     */
    fun getSkuDetailsMap() = skuDetailsMap

    fun notifyStateChanged() {
        PurchaseUtils.notifyChanged()
        stateListener.onStateChanged(computeState())
    }

    fun registerListeners() {
        billingManager.addPurchaseStateListener(this)
        billingManager.addBillingConnectionListener(this)
    }

    /**
     * A finished update clears buying, so computeState can move past BUYING on this notification.
     */
    override fun onStateUpdated(update: BillingManager.PurchaseUpdate) {
        if (update.isFinished()) {
            buying = false
        }
        notifyStateChanged()
    }

    private fun loadFreeTrialState() {
        if (freeTrialLoading) {
            return
        }
        val job = freeTrialJob
        job?.cancel()
        freeTrialJob = activity.launch {
            // A non-transient BRException is rethrown at once. A transient one first waits for
            // connectivity and is then rethrown into PurchaseUtils.retry.
            PurchaseUtils.retry {
                try {
                    // The billing check runs on the Default dispatcher, combined with the
                    // container's coroutine context, not on the activity's context.
                    val r = withContext(launcherContext.coroutineContext + Dispatchers.Default) {
                        billingManager.checkFreeTrialAvailable()
                    }
                    setSubFreeTrialAvailable(r)
                    val message = "free trial loaded. subFreeTrialAvailable: ${isSubFreeTrialAvailable()}"
                } catch (e: BRException) {
                    if (!e.isTransient) {
                        throw e
                    }
                    delayer.waitForConnectivity()
                    freeTrialJob?.cancel()
                    throw e
                }
            }
            freeTrialLoading = true
            connecting = false
            notifyStateChanged()
        }
    }

    private fun loadSkuDetails() {
        if (skuReady) {
            return
        }
        val job = skuJob
        job?.cancel()
        skuJob = activity.launch {
            PurchaseUtils.retry {
                try {
                    // In-app and subscription details are queried separately. They are merged by
                    // sku, so a subscription with the same sku overwrites the in-app entry.
                    val inapp = billingManager.querySkuDetails(inAppSkus, false)
                    val subs = billingManager.querySkuDetails(subSkus, true)
                    for (d in inapp + subs) {
                        skuDetailsMap[d.sku] = d
                    }
                } catch (e: BRException) {
                    if (e.isTransient) {
                        delayer.waitForConnectivity()
                    }
                    throw e
                }
            }
            // An empty result leaves skuReady false, so the next call to loadSkuDetails queries
            // again.
            if (skuDetailsMap.isNotEmpty()) {
                skuReady = true
            }
            connecting = false
            notifyStateChanged()
            // A sku requested before the details were ready is opened here once they are.
            val msg = pendingMessage
            if (msg != null && skuReady) {
                openPurchaseDialog(msg)
            }
        }
    }

    /**
     * Stores the sku first, so every retry path below can reopen the same product through
     * pendingMessage.
     */
    fun openPurchaseDialog(sku: String) {
        pendingMessage = sku
        PurchaseUtils.attach(activity)
        val skuDetails = skuDetailsMap[sku]
        if (skuReady && skuDetails != null) {
            // Users who already have pro get a dialog, and buying is never set for them.
            if (launcherContext.proStatus().isPro()) {
                launcherContext.dialogManager().show { Dialogs.PRO_OWNED }
                return
            }
            // Set before the server call, so the listener shows BUYING while the check runs.
            buying = true
            notifyStateChanged()
            activity.launch {
                try {
                    // Posts a CheckSkuRequest for this sku and closes the connection at once. Only
                    // the absence of a ServerConnectionException lets the flow continue.
                    val requestBody = HttpRequestBody.create(
                        launcherContext.json().encodeToString(CheckSkuRequest.serializer(),
                            CheckSkuRequest(sku, 402.toString())),
                        JsonMediaType.jsonMediaType)
                    val builder = okhttp3.Request.Builder()
                    builder.url("https://app.example/api/check-sku")
                    builder.post(requestBody)
                    val httpRequest = builder.build()
                    withContext(Dispatchers.IO) {
                        billingManager.openConnection(httpRequest).close()
                    }
                    // Waits for the activity's lifecycle job, when there is one, before starting
                    // the billing flow.
                    activity.lifecycleJob()?.join()
                } catch (e: ServerConnectionException) {
                    // Online means the server failed: show an error if the activity is still
                    // alive, then stop. Offline means mark the state as connecting, wait for
                    // connectivity, then reopen the pending sku.
                    when {
                        delayer.isOnline -> {
                            if (!activity.isDestroyed) {
                                launcherContext.dialogManager().show { Dialogs.SERVER_ERROR }
                            }
                            buying = false
                            notifyStateChanged()
                            return@launch
                        }
                        else -> {
                            // will finish verification request later
                            buying = false
                            connecting = true
                            notifyStateChanged()
                            delayer.waitForConnectivity()
                            connecting = false
                            val msg = pendingMessage
                            if (msg != null) {
                                openPurchaseDialog(msg)
                            }
                            notifyStateChanged()
                            return@launch
                        }
                    }
                }

                // Subscription and in-app purchases get their own track event in addition to the
                // generic one below. Any other type sends only the generic event.
                val trackName: String? = when (launcherContext.billingManager().proPurchaseTypeFor(sku)) {
                    ProPurchaseType.PRO_SUB -> "pro_purchase_flow_sub_open"
                    ProPurchaseType.PRO_IAP -> "pro_purchase_flow_iap_open"
                    else -> null
                }
                if (trackName != null) {
                    launcherContext.analytics().track(trackName)
                }
                launcherContext.analytics().track("pro_purchase_flow_open")
                try {
                    billingManager.launchBillingFlow(activity, skuDetails)
                } catch (e: BRException) {
                    // A transient error waits for connectivity and reopens the dialog. A
                    // non-transient error while online just clears buying and stops. A
                    // non-transient error while offline waits and reopens like the transient case.
                    when {
                        e.isTransient -> {
                            buying = false
                            connecting = true
                            notifyStateChanged()
                            delayer.waitForConnectivity()
                            connecting = false
                            val msg = pendingMessage
                            if (msg != null) {
                                openPurchaseDialog(msg)
                            }
                            notifyStateChanged()
                        }
                        else -> {
                            if (delayer.isOnline) {
                                buying = false
                                notifyStateChanged()

                                return@launch
                            }
                            // will retry billing flow
                            buying = false
                            connecting = true
                            notifyStateChanged()
                            delayer.waitForConnectivity()
                            connecting = false
                            val msg = pendingMessage
                            if (msg != null) {
                                openPurchaseDialog(msg)
                            }
                            notifyStateChanged()
                        }
                    }
                }
            }
            return
        }
        // Reached when details are not ready or the sku has none. Online, it reloads details, and
        // loadSkuDetails reopens the pending sku once it succeeds. Offline, it shows
        // WAITING_FOR_CONNECTION and waits.
        if (delayer.isOnline) {
            Logger.report(activity)
            loadSkuDetails()
        } else {
            activity.launch {
                connecting = true
                notifyStateChanged()
                delayer.waitForConnectivity()
            }
        }
    }

    /**
     * Connects before registering listeners and publishes an initial state before both loads
     * start, so the listener gets a state right away.
     */
    fun start() {
        billingManager.connect()
        registerListeners()
        notifyStateChanged()
        loadSkuDetails()
        loadFreeTrialState()
    }

    /**
     * Receives every recomputed state, one call per notifyStateChanged.
     */
    interface StateListener {
        fun onStateChanged(state: PurchaseState)
    }
}
