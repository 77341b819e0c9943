package dralalio.launcher.core

import android.app.Application
import android.content.Context

/**
 * The manifest's application: creates the container once.
 */
open class LauncherApplication : Application() {

    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
    }

    companion object {
        @JvmStatic
        fun getContainer(context: Context): AppContainer =
            (context.applicationContext as LauncherApplication).container

        /** This build is made from source, not the one the store ships. */
        @JvmStatic
        fun isStoreBuild() = false
    }
}
