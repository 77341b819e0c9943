package app.purchase

import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build

/**
 * Screenshot-mode switches: each one, when on, puts fixed demo content on screen (the clock's time
 * and date). They are off in this build.
 */
object DeviceInfo {
    fun isTablet() = false

    fun isDesktop() = false

    private val configuration get() = Resources.getSystem().configuration
    fun isLargeScreen() = configuration.smallestScreenWidthDp >= 720
    fun isNightMode() = configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
    fun isEmulator() = Build.FINGERPRINT.startsWith("generic") || Build.HARDWARE == "goldfish" || Build.HARDWARE == "ranchu"
}
