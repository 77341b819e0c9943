package dralalio.launcher.core

/**
 * A part that follows the home screen's clock: shown and hidden with the home screen, ticked once
 * a minute while shown. Registered with the container (registerLifecycle).
 */
interface ClockLifecycle {
    fun onShown(timestamp: Long) {}

    /** Called as the home screen shows again, before onShown: the part reads its state anew. */
    fun onClockReset() {}

    fun onHidden() {}

    fun onDestroy() {}

    fun onClockTick() {}
}
