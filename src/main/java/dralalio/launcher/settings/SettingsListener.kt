/*
 * Receives changed-setting events; SettingsActivity registers one on its view model.
 */
package dralalio.launcher.settings

import common.SettingsEvents

interface SettingsListener {
    fun onSettingsChanged(event: SettingsEvents.Changed)
}
