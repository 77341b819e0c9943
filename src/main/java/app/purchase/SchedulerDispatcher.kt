/*
 * A coroutine dispatcher whose executor is a CoroutineScheduler built from the pool sizes, the
 * idle keep-alive in nanoseconds and a name. Both dispatch paths hand tasks to that scheduler. If
 * it throws RejectedExecutionException, the task goes to DefaultExecutor instead of the exception
 * reaching the caller. close delegates to the scheduler.
 */
package app.purchase

import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ExecutorCoroutineDispatcher

open class SchedulerDispatcher constructor(
    private val corePoolSize: Int,
    private val maxPoolSize: Int,
    private val idleWorkerKeepAliveNs: Long,
    private val schedulerName: String
) : ExecutorCoroutineDispatcher() {

    /**
     * Fills in defaults from DefaultValues, including a keep-alive time that this constructor does
     * not let callers set.
     */
    constructor(
        corePoolSize: Int = DefaultValues.DEFAULT_CORE_POOL_SIZE,
        maxPoolSize: Int = DefaultValues.DEFAULT_MAX_POOL_SIZE,
        schedulerName: String = "DefaultDispatcher"
    ) : this(
        corePoolSize,
        maxPoolSize,
        DefaultValues.DEFAULT_KEEP_ALIVE_NANOS,
        schedulerName
    )

    /**
     * Built once during initialization from the stored constructor values and used by both
     * dispatch paths.
     */
    private var scheduler = createScheduler()

    override val executor: Executor
        get() = scheduler

    override fun close() = scheduler.close()

    /**
     * A task the scheduler rejects goes to DefaultExecutor instead of raising the exception.
     */
    override fun dispatch(context: CoroutineContext, task: Runnable) {
        try {
            scheduler.dispatch(task)
        } catch (e: RejectedExecutionException) {
            DefaultExecutor.dispatch(context, task)
        }
    }

    /**
     * Unlike dispatch, this forwards a task context and the tailDispatch flag. On rejection,
     * createTask wraps the block with the same context, and the result is queued on
     * DefaultExecutor.
     */
    fun dispatchWithFallback(block: Runnable, taskContext: TaskContext, tailDispatch: Boolean) {
        try {
            scheduler.dispatch(block, taskContext, tailDispatch)
        } catch (e: RejectedExecutionException) {
            DefaultExecutor.enqueue(scheduler.createTask(block, taskContext))
        }
    }

    private fun createScheduler(): CoroutineScheduler =
        CoroutineScheduler(corePoolSize, maxPoolSize, idleWorkerKeepAliveNs, schedulerName)
}
