/*
 * Holds a settings repository built from the application's container, registers itself as that
 * repository's listener, and relays each change event to at most one outside listener. The
 * repository is closed when the view model is cleared.
 */
package dralalio.launcher.settings

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import common.SettingsEvents
import common.SettingsRepository
import common.SettingsRepositoryImpl
import dralalio.launcher.core.LauncherApplication

class SettingsViewModel(application: Application)
    : SettingsListener, AndroidViewModel(application) {

    private val container = LauncherApplication.getContainer(application)

    private var listener: SettingsListener? = null
    private var repository: SettingsRepository

    init {
        this.repository = SettingsRepositoryImpl(container)
        repository.setListener(this)
    }

    override fun onCleared() {
        super.onCleared()
        repository.close()
    }

    fun getRepository(): SettingsRepository = this.repository

    fun removeListener(listener: SettingsListener) {
        if (this.listener == listener) {
            this.listener = null
        }
    }

    fun setListener(listener: SettingsListener) {
        this.listener = listener
    }

    override fun onSettingsChanged(event: SettingsEvents.Changed) {
        // The event's repository replaces the current one before the outside listener runs, so
        // getRepository and onCleared then use the new instance.
        repository = event.repository
        listener?.onSettingsChanged(event)
    }
}
