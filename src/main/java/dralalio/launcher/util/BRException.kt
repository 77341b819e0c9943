/*
 * Wraps a nullable billing result as an exception with message from AppUtils.getDebugMessage, or
 * "result is null"; a null result is never transient.
 */
package dralalio.launcher.util

import app.purchase.AppUtils
import com.android.billingclient.api.BillingResult

class BRException(private val result: BillingResult?) : Exception(result?.let {
    AppUtils.getDebugMessage(it)
} ?: "result is null") {

    // billing response codes ERROR (6) and SERVICE_UNAVAILABLE (2)
    val isTransient: Boolean
        get() = result?.responseCode in arrayOf(6, 2)

}
