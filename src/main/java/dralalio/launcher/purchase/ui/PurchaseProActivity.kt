/*
 * Shows where a pro purchase stands and, while it can be bought, buttons for the one-time purchase
 * and the subscription. A PurchaseHelper built in onCreate is given this activity as its
 * StateListener, so state changes arrive in onStateChanged. That method picks the status text and
 * which buttons show, and for buyable states asks the PromotionBanner to relabel the buttons
 * through showButtons. Between onResume and onPause the activity is the container's
 * foregroundActivity, and resumeJob lets callers wait until it is in front again. Its MainScope
 * coroutines are cancelled in onDestroy.
 */
package dralalio.launcher.purchase.ui

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.TextView
import app.purchase.BillingManager
import app.purchase.PromotionBanner
import app.purchase.PurchaseHelper
import app.purchase.PurchaseHelper.PurchaseState
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

/**
 * The purchase screen: the state of the purchase and, while pro can be bought, the buy buttons
 * with their prices.
 */
class PurchaseProActivity : Activity(), CoroutineScope by MainScope(), PurchaseHelper.StateListener {

    /**
     * A getter, so the container is looked up again on every access rather than stored in a field.
     */
    private val container get() = LauncherApplication.getContainer(this)
    /**
     * Set in onCreate, so calling getPurchaseHelper or any SKU getter before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var purchaseHelper: PurchaseHelper
    private lateinit var banner: PromotionBanner
    /**
     * Lazy, so findViewById first runs on use; every use must come after setContentView in
     * onCreate, or the lookup would return null.
     */
    private val status by lazy { findViewById<TextView>(R.id.purchase_status) }
    private val iapButton by lazy { findViewById<TextView>(R.id.purchase_iap_button) }
    private val subButton by lazy { findViewById<TextView>(R.id.purchase_sub_button) }
    /**
     * Starts as an active job because the activity is not yet resumed. onResume completes it and
     * sets it to null, and onPause makes a fresh one, so lifecycleJob() is non-null exactly while
     * the screen is not in front.
     */
    private var resumeJob: CompletableJob? = Job()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_purchase)
        // The subscription SKU and the one-time SKU go in as two separate lists. start() is called
        // only at the end of onCreate, once the banner and click listeners exist.
        purchaseHelper = PurchaseHelper(container, this, this, listOf(BillingManager.SKU_SUB), listOf(BillingManager.SKU_IAP))
        // The banner's primary text labels the one-time button and its secondary text labels the
        // subscription button. A state delivered before this assignment would make updatePromotion
        // throw on the lateinit banner.
        banner = object : PromotionBanner(this@PurchaseProActivity, 0) {
            override fun showButtons(primaryText: CharSequence, secondaryText: CharSequence) {
                iapButton.text = primaryText
                subButton.text = secondaryText
            }
        }
        // Each button opens the purchase flow for its own SKU, matching the labels the banner
        // writes.
        iapButton.setOnClickListener { purchaseHelper.openPurchaseDialog(BillingManager.SKU_IAP) }
        subButton.setOnClickListener { purchaseHelper.openPurchaseDialog(BillingManager.SKU_SUB) }
        purchaseHelper.start()
    }

    override fun onResume() {
        super.onResume()
        container.foregroundActivity = this
        // Completing the job wakes anything waiting for the screen to come back. Clearing it
        // afterwards makes lifecycleJob() return null while resumed.
        resumeJob?.complete()
        resumeJob = null
    }

    override fun onPause() {
        // A new, incomplete job is created before the activity gives up the foreground slot, so a
        // waiter that starts now waits for the next onResume.
        resumeJob = Job()
        // Compared by identity, so an activity that has already taken the slot is not cleared when
        // this one pauses.
        if (container.foregroundActivity === this) container.foregroundActivity = null
        super.onPause()
    }

    override fun onDestroy() {
        // Cancels the MainScope this class delegates to, stopping every coroutine launched on it.
        cancel()
        super.onDestroy()
    }

    /** Completes once the screen is in front again; null while it is. */
    fun lifecycleJob(): Job? = resumeJob

    fun getPurchaseHelper() = purchaseHelper

    /** The subscription's details. */
    fun getSkuDetails() = purchaseHelper.getSkuDetailsMap()[BillingManager.SKU_SUB]

    /** The one-time purchase's details. */
    fun getTrialSku() = purchaseHelper.getSkuDetailsMap()[BillingManager.SKU_IAP]

    /**
     * Refreshes the banner, which pushes new labels into both buttons through showButtons.
     */
    fun updatePromotion() = banner.updatePromotion()

    /**
     * For example, SHOW_BUY_SUB sets buy, refreshes the banner, maps to 0 so the status is hidden,
     * and shows only the subscription button. SHOW_PRO_UNLOCKED shows its status text and both
     * buttons. BUYING shows its status text and hides both buttons.
     */
    override fun onStateChanged(state: PurchaseState) {
        // Pro can still be bought with pro unlocked: the buy then says that pro is owned.
        val buy = state == PurchaseState.SHOW_BUY_ANY || state == PurchaseState.SHOW_BUY_SUB ||
            state == PurchaseState.SHOW_RESUBSCRIBE || state == PurchaseState.SHOW_PRO_UNLOCKED
        if (buy) updatePromotion()
        val text = when (state) {
            PurchaseState.BUYING -> R.string.purchase_state_buying
            PurchaseState.SHOW_RESUBSCRIBE -> R.string.purchase_state_resubscribe
            PurchaseState.SHOW_PRO_UNLOCKED -> R.string.purchase_state_pro_unlocked
            PurchaseState.WAITING_FOR_CONNECTION -> R.string.purchase_state_waiting
            PurchaseState.VERIFICATION_RUNNING -> R.string.purchase_state_verifying
            PurchaseState.VERIFICATION_FAILED -> R.string.purchase_state_verification_failed
            PurchaseState.BILLING_CLIENT_NOT_READY -> R.string.purchase_state_not_ready
            else -> 0
        }
        // A value of 0 means the state has no message. setText runs only for a real resource id,
        // since 0 is not one.
        status.visibility = if (text != 0) View.VISIBLE else View.GONE
        if (text != 0) status.setText(text)
        // Only these two states offer the one-time purchase. SHOW_BUY_SUB and SHOW_RESUBSCRIBE
        // offer only the subscription.
        val buyAny = state == PurchaseState.SHOW_BUY_ANY || state == PurchaseState.SHOW_PRO_UNLOCKED
        iapButton.visibility = if (buyAny) View.VISIBLE else View.GONE
        subButton.visibility = if (buy) View.VISIBLE else View.GONE
    }
}
