package dralalio.launcher.util

import android.os.Build

object DeviceFlags {
    val supportsLightNavigationBar = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
    val supportsBackgroundTint = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP

    // Notifications, connectivity and the clock.
    /** From N on, the notification listener's callbacks arrive on the main looper. */
    val callbacksOnMainThread = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
    /** onNotificationRemoved with a reason exists from O on. */
    val hasRemovalReason = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
    /** ConnectivityManager.getActiveNetwork exists from M on. */
    val useNetworkCapabilities = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
    /** Settings.Panel exists from Q on. */
    val usePanelSettings = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    // The Android versions that ClockWidget.updateClockStyle shows as the hour.
    val isAtLeastQ = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
    val isAtLeastP = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
    val isAtLeastOMr1 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1
    val isAtLeastO = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
    val isAtLeastNMr1 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1
    val isAtLeastN = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
    val isAtLeastM = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M

    // The home list's layout.
    /** WindowInsets.equals compares every inset from Q on. */
    val useInsetsEquality = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
    /** System gesture insets exist from Q on. */
    val supportsGestureInsets = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    // Purchase, theming and connectivity
    val hasWallpaperRestrictions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
    val hasSystemDarkTheme = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
    val canFollowSystemNightMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
    /** Before wallpaper colours (API 27). */
    val useLegacyTheming = Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1
}
