package app.purchase

import android.content.Intent

object ListUtils {
    fun asList(vararg values: Int): List<Int> = values.asList()
}

object IntentUtils {
    /** Adds FLAG_ACTIVITY_NEW_TASK when newTask is true. */
    fun applyNewTask(intent: Intent, newTask: Boolean) {
        if (newTask) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}
