package common

import android.content.Context
import android.content.res.Configuration
import android.location.Address
import android.widget.Toast
import dralalio.launcher.R

enum class PermissionResult {
    GRANTED,
    DENIED,
    /** Denied and the system won't ask again. */
    DENIED_FOREVER
}

/** A readable place name: the town, else the feature's name, else the first address line. */
fun Address.displayName(): String? = locality ?: featureName ?: getAddressLine(0)

object LocationNotice {
    fun showUnavailable(context: Context) {
        Toast.makeText(context, R.string.location_unavailable, Toast.LENGTH_SHORT).show()
    }
}

object ThemeManager {
    fun isLightTheme(context: Context) =
        context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK != Configuration.UI_MODE_NIGHT_YES
}
