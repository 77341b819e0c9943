package dralalio.launcher.core

/**
 * A part that follows the home screen's clock: shown and hidden with the home screen, ticked once
 * a minute while shown. Registered with the container (registerLifecycle).
 */
interface ClockLifecycle {
    fun onShown(timestamp: Long) {}

    fun onHidden() {}

    fun onDestroy() {}

    fun onClockTick() {}
}
