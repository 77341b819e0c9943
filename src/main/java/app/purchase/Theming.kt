package app.purchase

import android.app.WallpaperManager
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.util.TypedValue
import androidx.annotation.AttrRes
import androidx.core.graphics.ColorUtils
import androidx.lifecycle.MutableLiveData
import dralalio.launcher.core.AppComponent
import dralalio.launcher.util.DeviceFlags
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** What the screens take from the wallpaper: its main colour. */
data class IconSpec(val color: Int) {
    fun save(editor: SharedPreferences.Editor) {
        editor.putInt(KEY, color)
    }

    companion object {
        private const val KEY = "dralalio.launcher.key.WALLPAPER_COLOR"

        fun fromPreferences(prefs: SharedPreferences): IconSpec? =
            if (prefs.contains(KEY)) IconSpec(prefs.getInt(KEY, 0)) else null

        fun defaultFor(context: Context) = IconSpec(Color.BLACK)
    }
}

/**
 * Reads the wallpaper's id and colours off the main thread, then calls [onLoaded] on it. Without
 * wallpaper colours (legacy devices) the wallpaper counts as light with light text.
 */
class WallpaperLoader(
    component: AppComponent,
    private val wallpaperManager: WallpaperManager,
    val notify: Boolean,
    onLoaded: (WallpaperLoader) -> Unit
) {
    var wallpaperId = 0
        private set
    var darkBackground = false
        private set
    var darkText = false
        private set
    var info = IconSpec.defaultFor(component.context)
        private set

    init {
        component.launch {
            withContext(Dispatchers.IO) { load() }
            onLoaded(this@WallpaperLoader)
        }
    }

    private fun load() {
        wallpaperId = wallpaperManager.getWallpaperId(WallpaperManager.FLAG_SYSTEM)
        if (DeviceFlags.useLegacyTheming) return
        val colors = try {
            wallpaperManager.getWallpaperColors(WallpaperManager.FLAG_SYSTEM)
        } catch (e: RuntimeException) {
            null
        } ?: return
        val color = colors.primaryColor.toArgb()
        info = IconSpec(color)
        darkBackground = ColorUtils.calculateLuminance(color) < 0.5
        darkText = !darkBackground
    }
}

/** Devices without wallpaper colours. */
class LegacyThemingManager(component: AppComponent) : ThemingManager(component)

/** The theme the screens draw with; refresh() tells them its colours changed. */
class ThemeData : MutableLiveData<Int>(0) {
    fun refresh() {
        value = value!! + 1
    }
}

class ThemeState {
    val themeData = ThemeData()
}

fun Context.getAttrColor(@AttrRes attr: Int): Int {
    val value = TypedValue()
    return if (theme.resolveAttribute(attr, value, true)) value.data else Color.BLACK
}
