/*
 * The settings screen, laid out in onCreate as rows that open dialogs and switches that write
 * boolean preferences directly. Each row stores a summary lambda next to its TextView.
 * showSummaries reruns all of them on each resume and on each change event from the
 * SettingsViewModel, so values changed by dialogs or other screens appear without rebuilding the
 * list. The activity registers itself with the view model in onCreate and unregisters in
 * onDestroy, and holds the container's foregroundActivity slot while resumed.
 */
package dralalio.launcher.settings

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import common.SettingsEvents
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.icon.iconPackPicker
import java.lang.ref.WeakReference

/** The settings screen: one row per setting, each opening its dialog, with the current value under it. */
class SettingsActivity : AppCompatActivity(), SettingsListener {

    private val container get() = LauncherApplication.getContainer(this)
    private lateinit var viewModel: SettingsViewModel
    /**
     * Each pair keeps a row's summary view and the lambda that recomputes its text.
     */
    private val summaries = mutableListOf<Pair<TextView, () -> CharSequence>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        val theming = container.themingManager
        // The theme is set before super.onCreate so it applies to the window and every inflated
        // view.
        setTheme(theming.settingsThemeResId)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        // The view model outlives configuration changes. Since this activity is registered on it,
        // the listener is removed in onDestroy so the old instance is no longer called.
        viewModel = ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory(application))[SettingsViewModel::class.java]
        viewModel.setListener(this)
        // Rows appear in the order they are added. The dialog gets only a weak reference to the
        // activity.
        addRow(R.string.pref_background_color_mode, { theming.backgroundColorSummary }) {
            theming.showBackgroundColorDialog(WeakReference(this))
        }
        addRow(R.string.pref_on_wallpaper_color_mode, { theming.textColorSummary }) { theming.showTextColorDialog() }
        val weather = container.weatherManager()
        addRow(R.string.weather_units, {
            getText(if (weather.usesMetricUnits()) R.string.weather_units_metric else R.string.weather_units_imperial)
        }) { weather.updateUnits() }
        addRow(R.string.weather_location, { weather.getSummary() }) { weather.chooseLocation() }
        addRow(R.string.pref_font, { container.fontController.getFontDisplayName() }) {
            container.fontController.showFontDialog(container)
        }
        addRow(R.string.pref_icon_pack, {
            // When no icon pack label is saved, the row shows the system pack's name.
            container.preferences.getString("dralalio.launcher.key.ICON_PACK_LABEL", null) ?: getText(R.string.icon_pack_system)
        }) { container.dialogManager().showDialog(iconPackPicker(container)) }
        // The home screen's switches, with the defaults it reads.
        addSwitch(R.string.pref_show_clock, "SHOW_CLOCK", true)
        // Each switch reads and writes "dralalio.launcher.key." plus its name, e.g.
        // "dralalio.launcher.key.SHOW_CALENDAR".
        addSwitch(R.string.pref_show_calendar, "SHOW_CALENDAR", true)
        addSwitch(R.string.pref_google_button, "GOOGLE_BUTTON", false)
        addSwitch(R.string.pref_swap_clock_with_widget, "SWAP_CLOCK_WITH_WIDGET", false)
        addSwitch(R.string.media_player, "SHOW_MEDIA_PLAYER", true)
    }

    private fun addSwitch(title: Int, name: String, default: Boolean) {
        val key = "dralalio.launcher.key.$name"
        val padding = resources.getDimensionPixelSize(R.dimen.mediumMargin)
        findViewById<ViewGroup>(R.id.settings_list).addView(Switch(this).apply {
            setText(title)
            setPadding(padding, padding, padding, padding)
            // The default applies only while the key has never been stored.
            isChecked = container.preferences.getBoolean(key, default)
            // apply() writes asynchronously, and each toggle saves immediately, with no save step.
            setOnCheckedChangeListener { _, on -> container.preferences.edit().putBoolean(key, on).apply() }
        })
    }

    private fun addRow(title: Int, summary: () -> CharSequence, open: () -> Unit) {
        val list = findViewById<ViewGroup>(R.id.settings_list)
        // Inflated with the list as parent for layout params but not attached; addView attaches it
        // below.
        val row = layoutInflater.inflate(R.layout.settings_row, list, false)
        row.findViewById<TextView>(R.id.settings_row_title).setText(title)
        row.setOnClickListener { open() }
        list.addView(row)
        // The lambda is kept rather than its text so each refresh reads current values.
        summaries += row.findViewById<TextView>(R.id.settings_row_summary) to summary
    }

    private fun showSummaries() = summaries.forEach { (view, summary) -> view.text = summary() }

    override fun onResume() {
        super.onResume()
        container.foregroundActivity = this
        // Refreshed on every resume, since dialogs and other screens may have changed values while
        // this one was hidden.
        showSummaries()
    }

    override fun onPause() {
        // Cleared only if still this activity, so one that took the slot first keeps it.
        if (container.foregroundActivity === this) container.foregroundActivity = null
        super.onPause()
    }

    override fun onDestroy() {
        viewModel.removeListener(this)
        super.onDestroy()
    }

    override fun onSettingsChanged(event: SettingsEvents.Changed) = showSummaries()

    /** Back closes the shown dialog first. */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // closeShown reports whether a dialog was closed; only when none was shown does back leave
        // the screen.
        if (!container.dialogManager().closeShown()) super.onBackPressed()
    }
}
