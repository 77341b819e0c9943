/*
 * Steps a chain of coroutine continuations: resumeWith runs doResume on the current frame and
 * wraps its return value or thrown exception in a Result. That Result is then passed up to
 * completion. While each completion is itself a ContinuationImpl, the loop climbs to it without
 * recursion; the first completion of another kind is resumed and the loop ends. A
 * COROUTINE_SUSPENDED return stops the whole chain until a later resume.
 */
package app.purchase

import dralalio.launcher.util.BRException
import dralalio.launcher.util.PVException
import java.io.Serializable
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.CoroutineStackFrame

abstract class ContinuationImpl(
    val completion: Continuation<Any?>?,
) : Continuation<Any?>,
    CoroutineStackFrame,
    Serializable {
    /**
     * Called after each resume step, before the result is handed on to [completion].
     */
    protected open fun afterResume() {}

    open fun create(
        value: Any?,
        completion: Continuation<*>,
    ): Continuation<Unit> {
        // A subclass that is built through create must override it; the default always throws.
        throw UnsupportedOperationException("create(Any?;Continuation) has not been overridden")
    }

    /**
     * Runs the next step of the coroutine. Called from [resumeWith], which turns any
     * thrown exception into a failed [Result].
     */
    @Throws(BRException::class, PVException::class)
    protected abstract fun doResume(prevResult: Result<Any?>): Any?

    final override fun resumeWith(result: Result<Any?>) {
        var current = this
        var param = result
        while (true) {
            probeCoroutineResumed(current)
            with(current) {
                // Every frame reached by the loop needs a non-null completion, or this throws
                // NullPointerException.
                val completion = completion!!
                val outcome: Result<Any?> =
                    try {
                        val outcome = doResume(param)
                        if (outcome === COROUTINE_SUSPENDED) return
                        Result.success(outcome)
                    } catch (exception: Throwable) {
                        Result.failure(exception)
                    }
                afterResume()
                // Looping here instead of calling resumeWith on the completion keeps the call
                // stack flat for deep chains.
                if (completion is ContinuationImpl) {
                    current = completion
                    param = outcome
                } else {
                    completion.resumeWith(outcome)
                    return
                }
            }
        }
    }

    override fun getStackTraceElement(): StackTraceElement? =
        getStackTraceElementImpl(this)

    override val callerFrame: CoroutineStackFrame?
        get() = completion as? CoroutineStackFrame

    override fun toString(): String = "Continuation at ${getStackTraceElement() ?: this::class.java.name}"
}
