package app.purchase

import android.content.Context
import android.content.Intent
import androidx.browser.customtabs.CustomTabsIntent
import com.android.billingclient.api.BillingResult

object AppUtils {

    fun getDebugMessage(result: BillingResult): String = result.debugMessage

    /** Whether the browser may hand the page to an instant app instead of the tab. */
    fun setSessionFlag(intent: Intent, value: Boolean) {
        intent.putExtra(CustomTabsIntent.EXTRA_ENABLE_INSTANT_APPS, value)
    }

    fun reportCrash(e: Exception, context: Context) = Logger.reportException(context, e)

    fun setNewTaskFlag(intent: Intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}
