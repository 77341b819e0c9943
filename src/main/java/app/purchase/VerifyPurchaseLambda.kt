/*
 * Calls model.verifyPurchase for one purchase as a suspending step and completes with Unit. On
 * first entry, the lambda saves its scope, sets label to 1 and makes the call. If the call
 * suspends, the lambda returns the suspension marker, and a later resume only checks the result
 * for failure before finishing.
 */
package app.purchase

import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

internal class VerifyPurchaseLambda(
    private val purchase: Purchase,
    continuation: Continuation<*>?,
    private val model: PurchaseModel,
    private val outerContinuation: Continuation<*>?,
    private val callback: PurchaseFlow.PurchaseCallback,
) : SuspendLambda(2, continuation), Function2<Any?, Any?, Any?> {

    private lateinit var scope: CoroutineScope
    private var savedScope: Any? = null
    private var label = 0

    override fun create(value: Any?, continuation: Continuation<*>): Continuation<Unit> {
        // The new instance receives every captured value, including callback and
        // outerContinuation, so a restarted lambda verifies the same purchase.
        val lambda = VerifyPurchaseLambda(purchase, continuation, model, outerContinuation, callback)
        lambda.scope = value as CoroutineScope
        return lambda
    }

    override fun invoke(value: Any?, value1: Any?): Any? =
        (create(value, value1 as Continuation<*>) as VerifyPurchaseLambda).invokeSuspend(
            Unit)

    override fun invokeSuspend(value: Any?): Any? {
        val coroutineSuspended = SuspendUtils.getCOROUTINE_SUSPENDED()
        if (label != 0) {
            if (label != 1) {
                throw IllegalStateException(
                    "call to 'resume' before 'invoke' with coroutine")
            } else {
                // This resume branch runs after verifyPurchase suspended; a failed result is
                // rethrown by throwOnFailure.
                val scopeSaved = this.savedScope
                ResultKt.throwOnFailure(value)
            }
        } else {
            ResultKt.throwOnFailure(value)
            val currentScope = this.scope
            val m = model
            val p = purchase
            this.savedScope = currentScope
            this.label = 1
            // The label is already 1, so a resume after suspension lands in the branch above and
            // not here.
            if (m.verifyPurchase(p, this) == coroutineSuspended) {
                return coroutineSuspended
            }
        }
        // Whatever verifyPurchase produced is discarded, and both paths finish with Unit.
        return Unit
    }
}
