/*
 * Resolves a launcher activity's icon by looking its component name string up in a map of drawable
 * names, and hands out one lazily built IconPackLoader per pack.
 */
package dralalio.launcher.icon

import android.content.Context
import android.content.pm.LauncherActivityInfo
import android.content.res.Resources
import android.graphics.drawable.Drawable
import app.purchase.IconCache

open class IconPackResources(
    context: Context, resources: Resources,
    name: String,
    private val componentToIcon: Map<String, String>,
    val packageName: String,
    val iconPrefix: String,
    val packLabel: String,
    val scale: Float
) : IconPack(context, resources, name) {
    private var loader: IconPackLoader? = null

    /**
     * Synchronized so racing callers share one loader, and a manager passed after the first call
     * is ignored.
     */
    @Synchronized
    fun obtainLoader(manager: IconManager): IconPackLoader {
        loader?.let { return it }
        return IconPackLoader(this, manager).also { loader = it }
    }

    open fun loadIcon(info: LauncherActivityInfo, iconCache: IconCache): Drawable? {
        return componentToIcon[info.componentName.toString()]?.let { loadDrawable(it) }
    }
}
