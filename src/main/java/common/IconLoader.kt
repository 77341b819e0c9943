package common

import app.purchase.AppLoader
import dralalio.launcher.core.AppContainer

/** Builds the stored icons of the apps anew (all, or all but the launcher's own), then reloads the apps. */
class IconLoader(private val container: AppContainer, private val type: Type, private val notify: Boolean = true) {
    enum class Type { ALL_ICONS, APP_ICONS_WITHOUT_LAUNCHER_ICON }

    suspend fun load() {
        val own = container.context.packageName
        AppLoader(container, container.appsProvider, { type == Type.ALL_ICONS || it != own }, notify).job.join()
    }
}
