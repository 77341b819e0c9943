package common

import android.util.Log

/** Logs a failure the app recovers from. */
fun logException(t: Throwable) {
    Log.e("Launcher", t.message, t)
}

fun Throwable.report() = logException(this)

object CrashReporter {
    fun report(t: Throwable) = logException(t)
}

/** The notification history: removals with their reason go to the shared callback. */
object HistoryFeature {
    fun isEnabled() = true
}
