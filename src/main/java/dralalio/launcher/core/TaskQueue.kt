package dralalio.launcher.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** Runs tasks off the main thread: one after another in the order given, or at once beside them. */
class TaskQueue(private val scope: CoroutineScope) {
    fun interface Task {
        suspend fun run()
    }

    private val turn = Mutex()

    fun execute(task: Task, concurrent: Boolean): Job =
        // Started on the caller's thread, so tasks take their turn in the order they were given.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            if (concurrent) {
                withContext(Dispatchers.IO) { task.run() }
            } else {
                turn.withLock { withContext(Dispatchers.IO) { task.run() } }
            }
        }
}
