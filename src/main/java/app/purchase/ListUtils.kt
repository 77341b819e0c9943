/*
 * Turns varargs into a list, and adds the new-task flag to an intent only when asked.
 */
package app.purchase

import android.content.Intent

object ListUtils {
    fun <T> asList(vararg items: T): List<T> = items.toList()
}

object IntentUtils {
    /** Adds FLAG_ACTIVITY_NEW_TASK when newTask is true. */
    fun applyNewTask(intent: Intent, newTask: Boolean) {
        if (newTask) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}
