package dralalio.launcher

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import app.purchase.BillingManager
import com.android.vending.billing.InAppBillingService
import dralalio.launcher.core.LauncherApplication
import example.app.AppServer
import java.lang.reflect.Method
import org.robolectric.Shadows.shadowOf
import org.robolectric.TestLifecycleApplication

/**
 * The application of every Robolectric run (robolectric.properties), the start command's too:
 * before the app starts it installs the store's billing service stand-in and starts the app's
 * server stand-in, with the SERVER_ADDRESS setting pointing at it.
 */
class TestLauncherApplication : LauncherApplication(), TestLifecycleApplication {
    val store = InAppBillingService()
    val server = AppServer(store)

    override fun onCreate() {
        getSharedPreferences(packageName + "_preferences", MODE_PRIVATE).edit()
            .putString(BillingManager.SERVER_ADDRESS, server.address()).commit()
        val service = ComponentName("com.android.vending", InAppBillingService::class.java.name)
        shadowOf(packageManager).addServiceIfNotPresent(service)
        shadowOf(packageManager).addIntentFilterForService(service, IntentFilter(InAppBillingService.ACTION))
        val bind = Intent(InAppBillingService.ACTION).setPackage(service.packageName).setComponent(service)
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(bind, service, store)
        super.onCreate()
    }

    override fun beforeTest(method: Method) = Unit
    override fun prepareTest(test: Any) = Unit
    override fun afterTest(method: Method) = server.stop()
}
