package app.purchase

/**
 * Screenshot-mode switches: each one, when on, puts fixed demo content on screen (the clock's time
 * and date). They are off in this build.
 */
object DeviceInfo {
    fun isTablet() = false

    fun isDesktop() = false
}
