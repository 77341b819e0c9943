/*
 * Tests the connectivity helper against the shadowed ConnectivityManager. A coroutine waiting for
 * connectivity registers one network callback, resumes only when that callback reports a network,
 * and then unregisters it. The settings panel opens as a new task.
 */
package app.purchase

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.provider.Settings
import dralalio.launcher.core.LauncherApplication
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class ConnectivityHelperTest {

    private val app = RuntimeEnvironment.getApplication() as LauncherApplication
    private val helper = app.container.connectivityHelper()
    private val manager = app.getSystemService(ConnectivityManager::class.java)

    private fun setInternet(on: Boolean) {
        // Fresh capabilities are set on the active network, with or without INTERNET. isOnline is
        // read from these.
        val caps = ShadowNetworkCapabilities.newInstance()
        if (on) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, caps)
    }

    @Test
    fun waitsForAnInternetNetworkAndOpensTheSettingsPanel() {
        setInternet(false)
        assertFalse(helper.isOnline)
        var online = false
        // Runs in the container's scope and suspends in waitForConnectivity until a network
        // becomes available.
        app.container.launch {
            helper.waitForConnectivity()
            online = true
        }
        // Idling lets the coroutine start and register its callback. single fails unless there is
        // exactly one.
        shadowOf(Looper.getMainLooper()).idle()
        val callback = shadowOf(manager).networkCallbacks.single()
        assertFalse(online)

        setInternet(true)
        // Changing the capabilities makes isOnline true, but the waiter resumes only when the
        // callback is invoked.
        assertTrue(helper.isOnline)
        callback.onAvailable(manager.activeNetwork!!)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(online)
        // After resuming, the helper has unregistered its callback.
        assertTrue(shadowOf(manager).networkCallbacks.isEmpty())

        helper.openNetworkSettings()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Settings.Panel.ACTION_INTERNET_CONNECTIVITY, intent.action)
        // NEW_TASK is set on the settings intent, and the test asserts it is present.
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }
}
