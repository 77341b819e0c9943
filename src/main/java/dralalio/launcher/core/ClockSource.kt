package dralalio.launcher.core

import app.purchase.ClockHost
import app.purchase.ClockWidget

/**
 * Hands the home screen's shown and hidden state, and the clock's minute ticks, to the registered
 * clock parts.
 */
class ClockSource : ClockWidget.ClockListener {
    private val lifecycles = mutableListOf<ClockLifecycle>()

    /** The clock parts register for ticks here too: one list gets both. */
    val tickSource: ClockSource
        get() = this

    fun register(lifecycle: ClockLifecycle) {
        if (lifecycle !in lifecycles) lifecycles.add(lifecycle)
    }

    fun addTickListener(callbacks: ClockHost.ClockCallbacks) = register(callbacks)

    fun removeTickListener(callbacks: ClockHost.ClockCallbacks) = lifecycles.remove(callbacks)

    fun onShown(timestamp: Long) = lifecycles.toList().forEach { it.onClockReset(); it.onShown(timestamp) }

    fun onHidden() = lifecycles.toList().forEach { it.onHidden() }

    override fun onTick(time: Long) = lifecycles.toList().forEach { it.onClockTick() }
}
