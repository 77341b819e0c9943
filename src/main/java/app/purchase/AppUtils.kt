package app.purchase

import com.android.billingclient.api.BillingResult

object AppUtils {

    fun getDebugMessage(result: BillingResult): String = result.debugMessage
}
