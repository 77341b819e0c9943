package app.purchase

import dralalio.launcher.core.ClockLifecycle

object ClockHost {
    /** The clock as the container's clock source drives it. */
    interface ClockCallbacks : ClockLifecycle
}
