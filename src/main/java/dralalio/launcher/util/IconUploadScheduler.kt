/*
 * Queues the custom icon upload worker through WorkManager as unique work, either at once or
 * deferred under network and power constraints.
 */
package dralalio.launcher.util

import android.content.Context

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import dralalio.launcher.icon.CustomIconUploadWorker

import java.util.concurrent.TimeUnit

object IconUploadScheduler {

    private fun buildConstraints(): Constraints {
        val builder = Constraints.Builder()
        builder.setRequiredNetworkType(NetworkType.UNMETERED)
        builder.setRequiresCharging(true)
        builder.setRequiresBatteryNotLow(true)
        return builder.build()
    }

    fun enqueue(context: Context, oneTime: Boolean = false) {
        val builder = OneTimeWorkRequest.Builder(CustomIconUploadWorker::class.java)
        // Unless oneTime is true, the run waits eight hours, then needs an unmetered network,
        // charging and a battery that is not low, and retries back off exponentially from five
        // minutes.
        if (!oneTime) {
            builder.setInitialDelay(8, TimeUnit.HOURS)
            builder.setConstraints(buildConstraints())
            builder.setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5, TimeUnit.MINUTES)
        }
        val request = builder.build()
        // Both kinds share one unique name with REPLACE, so a new call replaces any request still
        // pending.
        WorkManager.getInstance(context)
                .enqueueUniqueWork("CustomIconUploadWork.OneTime", ExistingWorkPolicy.REPLACE, request)
    }
}
