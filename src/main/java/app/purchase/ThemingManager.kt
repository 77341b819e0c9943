/*
 * Keeps the launcher's color theme in step with user choices and the current wallpaper. Color-mode
 * preferences map to an AppCompat night mode and a dark-text flag, and those two flags choose the
 * theme style resources. When a wallpaper load finishes, the detected dark-background and
 * dark-text values go into preferences, and night mode or dark text is re-applied only if a
 * detected value changed. The new IconSpec then goes out through LiveData. The two option dialogs
 * save the user's choice and run the same apply steps, and clock callbacks either call the
 * onThemeChanged hook or reload the wallpaper.
 */
package app.purchase

import android.app.Activity
import android.app.Application
import android.app.WallpaperManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Point
import android.graphics.Rect
import android.os.IBinder
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.edit
import androidx.lifecycle.MutableLiveData
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.core.ClockLifecycle
import dralalio.launcher.dialog.OptionDialog
import dralalio.launcher.util.DeviceFlags
import dralalio.launcher.util.PackageUtils
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.ViewStyler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.lang.ref.WeakReference

open class ThemingManager(val launcher: AppComponent) : ClockLifecycle {

    private val context = launcher.context
    private val preferences = launcher.preferences
    /**
     * Falls back to IconSpec.defaultFor when nothing is stored. setCurrentWallpaper compares this
     * value with wallpaperLiveData to decide whether to forward a new spec.
     */
    private var wallpaperInfo = IconSpec.fromPreferences(preferences)
            ?: IconSpec.defaultFor(context)
    /**
     * This cached copy of the preference is read by every theme getter, and
     * saveUseBlackAsDarkTheme keeps the two in step.
     */
    private var useBlackAsDarkTheme = preferences.getBoolean("dralalio.launcher.key.USE_BLACK_AS_DARK_THEME", false)
    /**
     * The published spec, which can differ from wallpaperInfo after publishWallpaper has been
     * called with some other spec.
     */
    val wallpaperLiveData = MutableLiveData<IconSpec>()
    /**
     * Receives every spec passed to setCurrentWallpaper, whether or not it is also published.
     */
    private val wallpaperInfoLiveData = MutableLiveData<IconSpec>()
    val wallpaperManager = WallpaperManager.getInstance(context)

    // 0 = automatic, 1 = light, 2 = dark, 3 = hybrid
    val darkBackgroundMode
        get() = preferences.getInt("dralalio.launcher.key.DARK_BACKGROUND_MODE", 0)

    // 0 = automatic, 1 = light text, 2 = dark text
    val darkTextMode
        get() = preferences.getInt("dralalio.launcher.key.DARK_TEXT_MODE", 0)
    /**
     * Only applyDarkText writes this. In mode 0 it comes from the stored wallpaper flag, otherwise
     * from the fixed choice.
     */
    var isDarkText = false
        private set
    val currentWallpaper
        get() = wallpaperInfo

    /**
     * For example, dark mode (2) with the black option on joins the dark label and the black-theme
     * label through the concatenation_dot format.
     */
    val backgroundColorSummary: CharSequence
        get() {
            val colorModeLabel = buildBackgroundColorLabel(darkBackgroundMode)
            return if (useBlackAsDarkTheme) {
                context.getString(R.string.concatenation_dot, colorModeLabel,
                        context.getText(R.string.pref_use_black_as_dark_theme))
            } else {
                colorModeLabel
            }
        }
    /**
     * Only automatic mode appends the resolved color. Mode 0 with isDarkText true gives the
     * automatic label joined with the dark-text label.
     */
    val textColorSummary: CharSequence
        get() {
            val mode = darkTextMode
            val summary = buildTextColorLabel(mode)
            return if (mode != 0) {
                summary
            } else {
                val hint = context.getString(if (isDarkText) R.string.text_color_dark
                else R.string.text_color_light)
                context.getString(R.string.concatenation_dot, summary, hint)
            }
        }
    /**
     * Two flags select one of four styles. Both isDarkText and useBlackAsDarkTheme must be current
     * before this is read.
     */
    val themeResId
        get() = if (useBlackAsDarkTheme) {
            if (isDarkText) R.style.BaseHomeTheme_Extras_Colors_DarkText_Black
            else R.style.BaseHomeTheme_Extras_Colors_Black
        } else {
            if (isDarkText) R.style.BaseHomeTheme_Extras_Colors_DarkText
            else R.style.BaseHomeTheme_Extras_Colors
        }
    val settingsThemeResId
        get() = if (useBlackAsDarkTheme) R.style.SettingsTheme_Black else R.style.SettingsTheme
    val detailsThemeResId
        get() = if (useBlackAsDarkTheme) R.style.DetailsTheme_Black else R.style.DetailsTheme

    /**
     * Registering comes first, then the stored modes are applied. Until applyDarkText runs here,
     * isDarkText is false.
     */
    init {
        launcher.registerClockLifecycle(this)
        applyNightMode()
        applyDarkText(darkTextMode)
    }

    /**
     * Devices without the restriction flag are always treated as allowed.
     */
    private fun canSetWallpaper() = if (DeviceFlags.hasWallpaperRestrictions) wallpaperManager.isSetWallpaperAllowed else true

    /**
     * A stored value outside 0..2 throws SwitchCaseException.
     */
    private fun applyDarkText(mode: Int) {
        this.isDarkText = when (mode) {
            0 -> readWallpaperDarkText()
            1 -> false
            2 -> true
            else -> throw SwitchCaseException(mode)
        }
    }

    private fun readWallpaperDarkBackground() = preferences.getBoolean("dralalio.launcher.key.WALLPAPER_DARK_BACKGROUND", false)

    private fun buildBackgroundColorLabel(mode: Int): CharSequence {
        return context.getText(when (mode) {
            // The label for mode 0 depends on the device. It is the system label where a system
            // dark theme exists, else the hybrid label where the device can follow the system
            // night mode, else the automatic label.
            0 -> if (DeviceFlags.hasSystemDarkTheme) R.string.background_color_system else if (DeviceFlags.canFollowSystemNightMode) R.string.background_color_hybrid else R.string.background_color_automatic
            1 -> R.string.background_color_light
            2 -> R.string.background_color_dark
            3 -> R.string.background_color_hybrid
            else -> throw SwitchCaseException(mode)
        })
    }

    private fun readWallpaperDarkText() = preferences.getBoolean("dralalio.launcher.key.WALLPAPER_DARK_TEXT", false)

    private fun applyNightMode() {
        val mode = darkBackgroundMode
        val nightMode = when (mode) {
            // Automatic and hybrid modes follow the wallpaper unless the system theme applies
            0, 3 -> {
                // && binds tighter than ||. Mode 0 on a device with a system dark theme therefore
                // follows the system, or stays light, whatever the wallpaper. Mode 3 with a dark
                // wallpaper makes both sides false, so the result is MODE_NIGHT_YES.
                if (DeviceFlags.hasSystemDarkTheme && mode != 3 || !readWallpaperDarkBackground()) {
                    if (DeviceFlags.canFollowSystemNightMode) {
                        AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
                    } else {
                        AppCompatDelegate.MODE_NIGHT_NO
                    }
                } else {
                    AppCompatDelegate.MODE_NIGHT_YES
                }
            }
            1 -> AppCompatDelegate.MODE_NIGHT_NO
            2 -> AppCompatDelegate.MODE_NIGHT_YES
            else -> throw SwitchCaseException(mode)
        }
        // Sets the process-wide default used by AppCompat components.
        AppCompatDelegate.setDefaultNightMode(nightMode)
    }

    private fun saveUseBlackAsDarkTheme(enable: Boolean) {
        // The field is set before the write so the theme getters reflect the change at once.
        useBlackAsDarkTheme = enable
        preferences.edit {
            putBoolean("dralalio.launcher.key.USE_BLACK_AS_DARK_THEME", enable)
        }
    }

    /**
     * Subclass hook, called on every clock tick. It does nothing here.
     */
    protected open fun onThemeChanged() {}

    fun suggestWallpaperDimensions() {
        // Runs on the IO dispatcher and reads the full display size, with no system decorations
        // subtracted.
        launcher.launch(Dispatchers.IO) {
            // Determine the dimensions of the device in pixels.
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val size = Point()

            @Suppress("DEPRECATION")
            windowManager.defaultDisplay.getRealSize(size)

            // Failures are logged and not rethrown, since this runs inside a background coroutine.
            try {
                wallpaperManager.suggestDesiredDimensions(size.x, size.y)
            } catch (e: Exception) {
                Logger.logException(e)
            }
        }
    }

    private fun buildTextColorLabel(mode: Int): CharSequence {
        return context.getText(when (mode) {
            0 -> R.string.text_color_automatic
            1 -> R.string.text_color_light
            2 -> R.string.text_color_dark
            else -> throw SwitchCaseException(mode)
        })
    }

    /**
     * The stored flags are compared with the detected ones before the write, so after it the code
     * still knows which of them changed.
     */
    fun loadWallpaper(notify: Boolean) {
        WallpaperLoader(launcher, wallpaperManager, notify) { loader ->
            val backgroundStateChanged = readWallpaperDarkBackground() != loader.darkBackground
            val textStateChanged = readWallpaperDarkText() != loader.darkText

            // One edit block writes the wallpaper id, the spec and only the flags that changed.
            preferences.edit {
                putInt("dralalio.launcher.key.WALLPAPER_ID", loader.wallpaperId)
                loader.info.save(this)
                if (backgroundStateChanged) {
                    putBoolean("dralalio.launcher.key.WALLPAPER_DARK_BACKGROUND", loader.darkBackground)
                }
                if (textStateChanged) {
                    putBoolean("dralalio.launcher.key.WALLPAPER_DARK_TEXT", loader.darkText)
                }
            }
            if (backgroundStateChanged) {
                applyNightMode()
            }
            if (textStateChanged) {
                // Goes through darkTextMode, so a fixed light or dark choice still wins over the
                // wallpaper. The theme data is refreshed whenever the detected text flag changed.
                applyDarkText(darkTextMode)
                launcher.themeState.themeData.refresh()
            }
            // Runs last, so observers see the new spec only after preferences and modes are
            // updated.
            setCurrentWallpaper(loader.info)
        }
    }

    fun sendWallpaperTap(windowToken: IBinder, pos: Point) {
        // Sends a tap at pos, with zero as the z value and no extras.
        wallpaperManager.sendWallpaperCommand(windowToken, WallpaperManager.COMMAND_TAP, pos.x, pos.y, 0, null)
    }

    fun centerWallpaperOffsets(token: IBinder) {
        try {
            // Sets x offset 0 and y offset 0.5, and any exception is ignored.
            wallpaperManager.setWallpaperOffsets(token, 0f, 0.5f)
        } catch (e: Exception) {
        }
    }

    fun setCurrentWallpaper(iconSpec: IconSpec) {
        // Only forward to the published value if it was still showing the current wallpaper.
        val defaultWallpaper = wallpaperLiveData.value == wallpaperInfo
        wallpaperInfo = iconSpec
        wallpaperInfoLiveData.value = iconSpec
        if (defaultWallpaper) {
            publishWallpaper(iconSpec)
        }
    }

    fun publishWallpaper(iconSpec: IconSpec) {
        // Setting the same value again would notify observers again, so equal specs are skipped.
        if (iconSpec != wallpaperLiveData.value) {
            wallpaperLiveData.value = iconSpec
        }
    }

    fun openWallpaperPicker(activity: Activity) {
        // If wallpaper changes are not allowed, a short toast is shown and nothing is launched.
        if (!canSetWallpaper()) {
            Toast.makeText(context, R.string.msg_disabled_by_admin, Toast.LENGTH_SHORT).show()
            return
        }

        val intent = Intent(Intent.ACTION_SET_WALLPAPER)
                .putExtra("com.android.launcher3.WALLPAPER_OFFSET",
                        if (ViewStyler.isRtl) 1 else 0)

        val pickerPackage = context.getString(R.string.wallpaper_picker_package)
        // The intent targets the bundled picker package only when it is set and installed.
        // Otherwise the system resolves the intent.
        if (!TextUtils.isEmpty(pickerPackage) && PackageUtils.isInstalled(context.packageManager, pickerPackage)) {
            intent.setPackage(pickerPackage)
        }

        // The source bounds cover the whole display, from computeWindowBounds.
        intent.sourceBounds = computeWindowBounds(activity)

        val options = ActivityOptionsCompat.makeCustomAnimation(context, R.anim.slide_in_bottom, R.anim.slide_out_top).toBundle()

        try {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), options)
        } catch (e: ActivityNotFoundException) {
            try {
                // The package is cleared before showing a chooser. If no activity can handle even
                // that, a toast is shown and the intent is logged.
                intent.setPackage(null)
                context.startActivity(Intent.createChooser(intent, context.getString(R.string.wallpaper_button_text))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), options)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(context, R.string.activity_not_found, Toast.LENGTH_SHORT).show()
                Logger.w("No activity found to handle %s", intent.toString())
            }
        }
    }

    /**
     * Holding the activity weakly means a dialog that outlives it can't keep it alive.
     */
    fun showBackgroundColorDialog(reference: WeakReference<out Activity>) {
        val mode = darkBackgroundMode
        val dialog = OptionDialog<Int>(launcher) { builder: OptionDialog<Int>.Builder ->
            builder.title(R.string.pref_background_color_mode)
            builder.option(0, label = buildBackgroundColorLabel(0))

            // The hybrid option is offered only on devices with a system dark theme.
            if (DeviceFlags.hasSystemDarkTheme) {
                builder.option(3, labelRes = R.string.background_color_hybrid)
            }

            builder.option(2, label = buildBackgroundColorLabel(2))
            builder.option(1, label = buildBackgroundColorLabel(1))

            builder.selected(mode)
            // The black-theme toggle uses value -1, so the listener's set holds the chosen mode
            // and, if the toggle is on, -1.
            builder.toggleOption(
                    value = -1,
                    titleRes = R.string.pref_use_black_as_dark_theme,
                    summaryRes = R.string.pref_use_black_as_dark_theme_summary)
            if (useBlackAsDarkTheme) {
                builder.selected(-1)
            }

            builder.listener { set ->
                val newSetting = -1 in set
                // The activity is recreated only when it still exists and is currently in night
                // mode, since the black styles differ only then.
                if (newSetting != useBlackAsDarkTheme) {
                    saveUseBlackAsDarkTheme(newSetting)
                    val activity = reference.get()
                    if (activity != null && isDarkModeEnabled(activity)) {
                        launcher.themeState.themeData.refresh()

                        // Recreate the current activity so that preferences apply properly.
                        activity.recreate()
                    }
                }
                // Takes the first value other than -1. A set holding only -1 would throw
                // NoSuchElementException.
                val newMode = set.first { it != -1 }
                if (mode != newMode) {
                    preferences.edit {
                        putInt("dralalio.launcher.key.DARK_BACKGROUND_MODE", newMode)
                    }
                    applyNightMode()
                }
            }
        }

        launcher.dialogManager.showDialog(dialog)
    }

    fun showTextColorDialog() {
        val mode = darkTextMode
        val dialog = OptionDialog<Int>(launcher) { builder ->
            builder.title(R.string.pref_on_wallpaper_color_mode)
            listOf(0, 1, 2).forEach { darkTextMode ->
                builder.option(darkTextMode, label = buildTextColorLabel(darkTextMode))
            }
            builder.selected(mode)
            // Expects exactly one selected mode. isDarkText is captured before the mode is
            // applied, so the theme data refreshes only when the resolved value flips. Switching
            // from automatic to dark while the wallpaper already gives dark text causes no
            // refresh.
            builder.listener { set ->
                require(set.size == 1)
                val darkText = isDarkText

                val newMode = set.first()
                if (mode != newMode) {
                    applyDarkText(newMode)
                    preferences.edit {
                        putInt("dralalio.launcher.key.DARK_TEXT_MODE", newMode)
                    }
                    if (darkText != isDarkText) {
                        launcher.themeState.themeData.refresh()
                    }
                }
            }
        }
        launcher.dialogManager.showDialog(dialog)
    }

    /**
     * Each tick only invokes the subclass hook.
     */
    override fun onClockTick() = onThemeChanged()

    /**
     * A reset reloads the wallpaper with notify set to false.
     */
    override fun onClockReset() = loadWallpaper(notify = false)

    companion object {

        // The device flag decides whether a LegacyThemingManager or this class is built.
        fun create(launcher: AppComponent): ThemingManager {
            return if (DeviceFlags.useLegacyTheming) {
                LegacyThemingManager(launcher)
            } else {
                ThemingManager(launcher)
            }
        }

        fun isDarkModeEnabled(context: Context): Boolean {
            // Throws IllegalArgumentException for an Application context. Otherwise it reports
            // whether the context's current uiMode night bits equal UI_MODE_NIGHT_YES.
            require(context !is Application)
            return context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
        }

        private fun computeWindowBounds(activity: Activity): Rect {
            val displayMetrics = DisplayMetrics()
            // Uses the display metrics from getMetrics, unlike the getRealSize call in
            // suggestWallpaperDimensions.
            activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
            return Rect(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels)
        }
    }
}
