/*
 * Runs purchase verification on the IO dispatcher and tells the model when that check returns
 * true. The outer lambda is started with a CoroutineScope and hands an inner lambda to withContext
 * on Dispatchers.IO. The inner lambda calls PurchaseModel.verifyPurchases with the captured model
 * and purchases list and returns its result directly. When the outer lambda gets that Boolean
 * back, either at once or on resume, true triggers model.onPurchasesChanged(). Each instance
 * tracks its progress in a label field and must be started through invoke or create before any
 * resume.
 */
package app.purchase

import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

@DebugMetadata(
    c = "dralalio.launcher.purchase.PurchaseModel\$compareWithDatabaseAndVerifyIfNeeded\$1",
    f = "PurchaseModel.kt",
    l = [489],
    m = "invokeSuspend",
)
internal class CompareWithDatabaseLambda(
    private val model: PurchaseModel,
    private val purchases: List<*>,
    continuation: Continuation<*>?,
) : SuspendLambda(2, continuation), Function2<Any?, Any?, Any?> {

    private lateinit var scope: CoroutineScope
    private var savedScope: Any? = null
    /**
     * Label 0 means the instance has not started and 1 means it is waiting on withContext; on
     * entry, any other value is rejected with IllegalStateException.
     */
    private var label = 0

    override fun create(value: Any?, continuation: Continuation<*>): Continuation<Unit> {
        val lambda = CompareWithDatabaseLambda(model, purchases, continuation)
        // Each start gets a fresh instance with its own scope and label; the cast throws if the
        // first argument is not a CoroutineScope.
        lambda.scope = value as CoroutineScope
        return lambda
    }

    override fun invoke(value: Any?, value1: Any?): Any? =
        (create(value, value1 as Continuation<*>) as CompareWithDatabaseLambda).invokeSuspend(
            Unit)

    override fun invokeSuspend(value: Any?): Any? {
        val coroutineSuspended = SuspendUtils.getCOROUTINE_SUSPENDED()
        var result = value
        if (label != 0) {
            if (label != 1) {
                throw IllegalStateException(
                    "call to 'resume' before 'invoke' with coroutine")
            }
            // This is the resume path, where result carries the withContext outcome; a failed
            // result is rethrown here before the Boolean cast is reached.
            ResultKt.throwOnFailure(result)
        } else {
            ResultKt.throwOnFailure(result)
            val currentScope = this.scope
            val dispatcher = Dispatchers.IO
            val block = VerifyPurchasesInnerLambda(this, null)
            this.savedScope = currentScope
            // The label is set before the call so that a later resume skips the launch branch and
            // takes the label 1 path.
            this.label = 1
            // Runs the verification on the dispatcher and resumes here with its result
            result = SuspendUtils.withContext(dispatcher, block, this)
            // If withContext suspends, the marker is passed up and the Boolean arrives later
            // through invokeSuspend on resume.
            if (result == coroutineSuspended) {
                return coroutineSuspended
            }
        }
        // Both paths arrive here with the value verifyPurchases returned, so false leaves the
        // model untouched.
        if (result as Boolean) {
            model.onPurchasesChanged()
        }
        return Unit
    }

    @DebugMetadata(
        c = "dralalio.launcher.purchase.PurchaseModel\$compareWithDatabaseAndVerifyIfNeeded\$1\$verifyPurchases\$1",
        f = "PurchaseModel.kt",
        l = [],
        m = "invokeSuspend",
    )
    internal class VerifyPurchasesInnerLambda(
        private val outer: CompareWithDatabaseLambda,
        continuation: Continuation<*>?,
    ) : SuspendLambda(2, continuation), Function2<Any?, Any?, Any?> {

        private lateinit var scope: CoroutineScope
        private var label = 0

        override fun create(value: Any?, continuation: Continuation<*>): Continuation<Unit> {
            val lambda = VerifyPurchasesInnerLambda(outer, continuation)
            lambda.scope = value as CoroutineScope
            return lambda
        }

        override fun invoke(value: Any?, value1: Any?): Any? =
            (create(value, value1 as Continuation<*>) as VerifyPurchasesInnerLambda).invokeSuspend(
                Unit)

        override fun invokeSuspend(value: Any?): Any? {
            SuspendUtils.getCOROUTINE_SUSPENDED()
            if (label != 0) {
                throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
            }
            ResultKt.throwOnFailure(value)
            val parent = outer
            // This runs on the IO dispatcher and returns without suspending, so label stays 0 and
            // any resume of this instance throws.
            return PurchaseModel.verifyPurchases(parent.model,
                    parent.purchases)
        }
    }
}
