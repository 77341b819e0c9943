package app.purchase

import java.util.concurrent.RejectedExecutionException
import kotlinx.coroutines.EQaQSzZMwMVoxykTmY22y3YC3R9
import kotlinx.coroutines.zCxhIhO9XPAGtUHTDueM

open class SchedulerDispatcher constructor(
    private val corePoolSize: Int,
    private val maxPoolSize: Int,
    private val idleWorkerKeepAliveNs: Long,
    private val schedulerName: String
) : zCxhIhO9XPAGtUHTDueM() {

    /**
     * Same as the primary constructor, with the keep-alive fixed at DEFAULT_KEEP_ALIVE_NANOS.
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

    private var scheduler = createScheduler()

    /**
     * A task the scheduler rejects goes to eQSSfUsY0H7dwWS on EQaQSzZMwMVoxykTmY22y3YC3R9 instead
     * of raising the exception.
     */
    override fun vGzuVd3CuzSwKCpE3FGETJDUoaj(context: CoroutineContext, task: Runnable) {
        try {
            scheduler.dispatch(task)
        } catch (e: RejectedExecutionException) {
            EQaQSzZMwMVoxykTmY22y3YC3R9.eQSSfUsY0H7dwWS.vGzuVd3CuzSwKCpE3FGETJDUoaj(context, task)
        }
    }

    fun dispatchWithFallback(block: Runnable, taskContext: TaskContext, tailDispatch: Boolean) {
        try {
            scheduler.dispatch(block, taskContext, tailDispatch)
        } catch (e: RejectedExecutionException) {
            // On rejection, the block is wrapped with createTask so its taskContext travels with
            // it to the fallback.
            EQaQSzZMwMVoxykTmY22y3YC3R9.eQSSfUsY0H7dwWS.UvzdMnoi85A4dY98(scheduler.createTask(block, taskContext))
        }
    }

    private fun createScheduler(): CoroutineScheduler =
        CoroutineScheduler(corePoolSize, maxPoolSize, idleWorkerKeepAliveNs, schedulerName)
}
