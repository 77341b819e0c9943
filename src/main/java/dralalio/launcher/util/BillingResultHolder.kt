/*
 * A SingleEventLiveData typed to PurchaseResult values, adding no members.
 */
package dralalio.launcher.util

import app.purchase.PurchaseResult

class BillingResultHolder : SingleEventLiveData<PurchaseResult>()
