package app.purchase

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase

/**
 * The outcome of a billing flow, handed once to BillingResultHolder's observer.
 */
class PurchaseResult(val result: BillingResult, val purchases: List<Purchase>?)
