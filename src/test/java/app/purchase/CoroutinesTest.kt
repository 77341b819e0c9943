/*
 * Tests coroutine plumbing. Step is a ContinuationImpl subclass whose body decides each resume's
 * outcome, chained into a caller and a recording Last. The tests check that results and failures
 * pass up the chain and that COROUTINE_SUSPENDED stops it. They also cover SchedulerDispatcher's
 * named pool and its fallback once closed, and the read-only flow wrappers.
 */
package app.purchase

import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CoroutinesTest {
    @DebugMetadata(c = "Step", f = "Step.kt", l = [7], m = "invokeSuspend")
    private class Step(completion: Continuation<Any?>, val body: (Result<Any?>) -> Any?) :
        ContinuationImpl(completion) {
        @Suppress("unused") private val label = 1
        override val context: CoroutineContext get() = EmptyCoroutineContext
        override fun doResume(prevResult: Result<Any?>): Any? = body(prevResult)
    }

    /**
     * The end of the chain; it keeps the last result it was resumed with.
     */
    private class Last : Continuation<Any?> {
        var result: Result<Any?>? = null
        override val context: CoroutineContext get() = EmptyCoroutineContext
        override fun resumeWith(result: Result<Any?>) {
            this.result = result
        }
    }

    @Test
    fun continuationImplResumesTheChainAndHandsOnFailures() {
        val last = Last()
        val caller = Step(last) { it.fold({ v -> "got $v" }, { e -> "caught ${e.message}" }) }
        var suspendOnce = true
        val callee = Step(caller) { prev ->
            val n = prev.getOrThrow() as Int
            when {
                suspendOnce -> COROUTINE_SUSPENDED.also { suspendOnce = false }
                n < 0 -> throw IllegalStateException("negative")
                else -> n * 10
            }
        }

        // Worked trace: resuming with 1 suspends once, so nothing reaches last. Resuming with 2
        // returns 20, so the caller gets success and last holds "got 20". Resuming with -1 throws,
        // so the caller gets the failure and last holds "caught negative".
        callee.resumeWith(Result.success(1))
        assertNull(last.result)
        callee.resumeWith(Result.success(2))
        assertEquals("got 20", last.result!!.getOrNull())

        callee.resumeWith(Result.success(-1))
        assertEquals("caught negative", last.result!!.getOrNull())
    }

    @Test
    fun schedulerDispatcherRunsOnItsPoolAndFallsBackWhenRejected() {
        val dispatcher = SchedulerDispatcher(1, 2, "test-pool")
        val name = runBlocking(dispatcher) { Thread.currentThread().name }
        // Work runs on the dispatcher's own threads, named after the given pool name.
        assertTrue(name, name.startsWith("test-pool-worker"))

        dispatcher.close()
        val ran = ArrayBlockingQueue<String>(1)
        // After close, dispatch still runs the task, on the "DefaultExecutor" thread. poll waits
        // up to 5 seconds and returns null if nothing ran.
        dispatcher.dispatch(EmptyCoroutineContext, Runnable { ran.put(Thread.currentThread().name) })
        assertEquals("DefaultExecutor", ran.poll(5, TimeUnit.SECONDS))
    }

    @Test
    fun readonlyFlowsReadThroughAndCannotWrite() {
        val state = MutableStateFlow(1)
        val store = readonlyStore(state)
        state.value = 2
        // The read-only store shows later writes to the source, as it reads through.
        assertEquals(2, store.value)
        // The wrapper cannot be cast back to a mutable flow.
        assertFalse(store is MutableStateFlow<*>)

        val shared = MutableSharedFlow<Int>(replay = 1)
        val source = readonlySource(shared)
        shared.tryEmit(5)
        // replay = 1 keeps the last emission, so a new collector's first value is 5.
        assertEquals(listOf(5), source.replayCache)
        assertEquals(5, runBlocking { source.first() })
        assertFalse(source is MutableSharedFlow<*>)
    }
}
