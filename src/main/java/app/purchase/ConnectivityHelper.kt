/*
 * Reports whether the device has a usable network, suspends a coroutine until one appears, and
 * opens the system network settings. isOnline uses either network capabilities or legacy network
 * info, depending on a device flag. waitForConnectivityOn returns at once when online. Otherwise
 * it registers a one-shot callback that unregisters itself and resumes the coroutine, optionally
 * through a Looper. Cancelling the coroutine also unregisters the callback.
 */
package app.purchase

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import dralalio.launcher.util.DeviceFlags
import dralalio.launcher.util.ThreadChecker
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

class ConnectivityHelper(val context: Context) {
    private val connectivityManager by lazy {
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    val isOnline: Boolean
        get() {
            return if (DeviceFlags.useNetworkCapabilities) {
                val info = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
                // No active network, or no capabilities for it, counts as offline.
                info?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ?: false
            } else {
                val info = connectivityManager.activeNetworkInfo
                // On the legacy path only Wi-Fi, mobile and Ethernet count; any other type, or no
                // active network, is offline.
                info != null && ListUtils.asList(ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_ETHERNET).contains(info.type)
            }
        }

    suspend fun waitForConnectivity() {
        ThreadChecker.check()
        // Here the resume is always posted to the main thread.
        waitForConnectivityOn(Looper.getMainLooper())
    }

    suspend fun waitForConnectivityOn(looper: Looper?) {
        if (isOnline) return
        suspendCancellableCoroutine<Unit> { cont ->
            val request = NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build()
            val callback = NetworkAvailabilityCallback(cont, looper)
            connectivityManager.registerNetworkCallback(request, callback)
            cont.invokeOnCancellation {
                try {
                    // onAvailable may already have unregistered the callback, and unregistering an
                    // unknown callback throws IllegalArgumentException, so that exception is
                    // caught and printed.
                    connectivityManager.unregisterNetworkCallback(callback)
                } catch (e: IllegalArgumentException) {
                    e.printStackTrace()
                }
            }
        }
    }

    private inner class NetworkAvailabilityCallback(
        private val cont: CancellableContinuation<Unit>,
        private val looper: Looper?
    ) : ConnectivityManager.NetworkCallback() {
        /**
         * Stops a repeated onAvailable from resuming the continuation a second time, which would
         * throw.
         */
        private var resumed = false

        override fun onAvailable(network: Network) {
            connectivityManager.unregisterNetworkCallback(this)
            if (!resumed) {
                resumed = true
                // A null looper resumes on the thread that runs the callback; otherwise the resume
                // is posted to that looper's thread.
                if (looper == null) cont.resume(Unit) else Handler(looper).post { cont.resume(Unit) }
            }
        }
    }

    fun openNetworkSettings() {
        val action = if (DeviceFlags.usePanelSettings) Settings.Panel.ACTION_INTERNET_CONNECTIVITY else Settings.ACTION_WIFI_SETTINGS
        val intent = Intent(action)
        if (!DeviceFlags.usePanelSettings) {
            IntentUtils.applyNewTask(intent, true)
        } else {
            // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }
}
