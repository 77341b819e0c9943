package app.purchase

import java.io.Closeable
import java.util.concurrent.Executor
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.CoroutineContext

/**
 * The worker pool behind SchedulerDispatcher: corePoolSize daemon threads named after the
 * scheduler, work beyond them waits in one queue. Once closed, every dispatch throws
 * RejectedExecutionException.
 */
internal class CoroutineScheduler(
    corePoolSize: Int,
    maxPoolSize: Int,
    idleWorkerKeepAliveNs: Long,
    schedulerName: String,
) : Executor, Closeable {
    private val workers = AtomicInteger()
    private val pool = ThreadPoolExecutor(corePoolSize, maxPoolSize, idleWorkerKeepAliveNs,
        TimeUnit.NANOSECONDS, LinkedBlockingQueue()) { task ->
        Thread(task, "$schedulerName-worker-${workers.incrementAndGet()}").apply { isDaemon = true }
    }

    override fun execute(command: Runnable) = dispatch(command)

    fun dispatch(block: Runnable) = pool.execute(block)

    // tailDispatch orders work on one worker's own queue; this pool has a single queue.
    fun dispatch(block: Runnable, taskContext: TaskContext, tailDispatch: Boolean) =
        pool.execute(createTask(block, taskContext))

    fun createTask(block: Runnable, taskContext: TaskContext) = Runnable {
        try {
            block.run()
        } finally {
            taskContext.afterTask()
        }
    }

    override fun close() = pool.shutdown()
}

/** What a task carries to the scheduler; afterTask runs when the task is done. */
interface TaskContext {
    fun afterTask()
}

internal object DefaultValues {
    val DEFAULT_CORE_POOL_SIZE = Runtime.getRuntime().availableProcessors().coerceAtLeast(2)
    const val DEFAULT_MAX_POOL_SIZE = (1 shl 21) - 2
    val DEFAULT_KEEP_ALIVE_NANOS = TimeUnit.SECONDS.toNanos(60)
}

/** One daemon thread, stopped after a second idle, that runs what a scheduler rejected, in order. */
internal object DefaultExecutor {
    private val thread = ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, LinkedBlockingQueue()) { task ->
        Thread(task, "DefaultExecutor").apply { isDaemon = true }
    }

    fun dispatch(context: CoroutineContext, block: Runnable) = enqueue(block)

    fun enqueue(task: Runnable) = thread.execute(task)
}
