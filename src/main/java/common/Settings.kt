/*
 * Relays preference changes to the settings screen. The repository registers with the container's
 * preferences when built, and every change, whatever its key, sends its listener a Changed event
 * that carries the repository itself. close unregisters it and drops the listener.
 */
package common

import android.content.SharedPreferences
import dralalio.launcher.core.AppContainer
import dralalio.launcher.settings.SettingsListener

object SettingsEvents {
    /** The settings changed; [repository] holds them. */
    class Changed(val repository: SettingsRepository)
}

/** The settings the settings screen shows; tells its listener when one changes. */
interface SettingsRepository {
    fun setListener(listener: SettingsListener)
    fun close()
}

class SettingsRepositoryImpl(private val container: AppContainer) : SettingsRepository,
    SharedPreferences.OnSharedPreferenceChangeListener {

    private var listener: SettingsListener? = null

    init {
        container.preferences.registerOnSharedPreferenceChangeListener(this)
    }

    override fun setListener(listener: SettingsListener) {
        this.listener = listener
    }

    /**
     * A change that comes before setListener, or after close, reaches no one.
     */
    override fun onSharedPreferenceChanged(preferences: SharedPreferences, key: String?) {
        listener?.onSettingsChanged(SettingsEvents.Changed(this))
    }

    override fun close() {
        container.preferences.unregisterOnSharedPreferenceChangeListener(this)
        listener = null
    }
}
