package app.purchase

/**
 * Attaches one throwable to another as suppressed; subclasses say how.
 */
abstract class ThrowableHandler {
    abstract fun suppress(receiver: Throwable, suppressed: Throwable)
}
