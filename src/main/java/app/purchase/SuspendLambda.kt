package app.purchase

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext

/**
 * The body of a suspend lambda written out by hand: [invokeSuspend] is resumed with the value the
 * last suspension gave (a failure is thrown before it). [arity] counts the lambda's parameters.
 */
@Suppress("UNCHECKED_CAST")
abstract class SuspendLambda(val arity: Int, completion: Continuation<*>?) :
    ContinuationImpl(completion as Continuation<Any?>?) {

    override val context: CoroutineContext
        get() = completion!!.context

    abstract fun invokeSuspend(value: Any?): Any?

    override fun doResume(prevResult: Result<Any?>): Any? = invokeSuspend(prevResult.getOrThrow())
}
