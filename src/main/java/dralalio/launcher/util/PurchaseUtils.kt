package dralalio.launcher.util

import app.purchase.Logger
import dralalio.launcher.purchase.ui.PurchaseProActivity
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import java.lang.ref.WeakReference

object PurchaseUtils {
    private var activity = WeakReference<PurchaseProActivity>(null)

    /** The purchase screen that a purchase was started from. */
    fun attach(activity: PurchaseProActivity) {
        this.activity = WeakReference(activity)
    }

    /** The purchase screen shows the changed purchase details. */
    fun notifyChanged() {
        activity.get()?.updatePromotion()
    }

    /** Runs [block] up to three times, waiting 1 s and then 2 s after a failure; gives up after the third. */
    suspend fun retry(block: suspend () -> Unit) {
        for (attempt in 0..2) {
            try {
                return block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Logger.logException(e)
                if (attempt < 2) delay(1000L shl attempt)
            }
        }
    }
}
