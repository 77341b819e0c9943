package dralalio.launcher.util

import android.os.Build

object DeviceFlags {
    val supportsLightNavigationBar = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
    val supportsBackgroundTint = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
}
