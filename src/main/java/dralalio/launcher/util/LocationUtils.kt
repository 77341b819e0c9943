/*
 * Turns the fused location client's callback-based current-location call into a suspending
 * function that yields one fix or null, and builds the balanced-power request its callers pass in.
 */
package dralalio.launcher.util

import android.location.Location
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

object LocationUtils {

    fun createLocationRequest(): LocationRequest =
        LocationRequest.Builder(Priority.PRIORITY_BALANCED_POWER_ACCURACY, 10_000L).build()

    /** One fresh fix, or null when none could be had. Cancelling the caller cancels the request. */
    suspend fun getCurrentLocation(client: FusedLocationProviderClient, request: LocationRequest): Location? {
        // The token links coroutine cancellation to the Play services task, so cancelling the
        // caller drops the pending request.
        val cancellation = CancellationTokenSource()
        return suspendCancellableCoroutine { cont ->
            cont.invokeOnCancellation { cancellation.cancel() }
            // Only the request's priority is passed on, not its 10 s interval, and a failed task
            // resumes with null instead of throwing.
            client.getCurrentLocation(request.priority, cancellation.token).addOnCompleteListener { task ->
                cont.resume(if (task.isSuccessful) task.result else null)
            }
        }
    }
}
