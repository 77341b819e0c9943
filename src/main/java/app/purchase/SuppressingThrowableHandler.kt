/*
 * Records each suppressed throwable on its receiver through addSuppressed.
 */
package app.purchase

open class SuppressingThrowableHandler : ThrowableHandler() {
    override fun suppress(receiver: Throwable, suppressed: Throwable) {
        receiver.addSuppressed(suppressed)
    }
}
