package dralalio.launcher.core

import android.app.Application
import android.content.Context
import androidx.work.Configuration

/**
 * The manifest's application: creates the container once.
 */
open class LauncherApplication : Application(), Configuration.Provider {

    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
    }

    /** WorkManager starts with this, the first time it is asked for (the icon upload). */
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()

    companion object {
        @JvmStatic
        fun getContainer(context: Context): AppContainer =
            (context.applicationContext as LauncherApplication).container

        /** This build is made from source, not the one the store ships. */
        @JvmStatic
        fun isStoreBuild() = false
    }
}
