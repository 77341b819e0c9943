package dralalio.launcher.util

import android.os.Looper

/** Asserts that the caller runs on the main thread. */
object ThreadChecker {
    fun check() {
        kotlin.check(Looper.getMainLooper().isCurrentThread) { "Must be called on the main thread" }
    }
}

/** Asserts that blocking work stays off the main thread. */
object ThreadUtils {
    fun checkBackgroundThread() {
        kotlin.check(!Looper.getMainLooper().isCurrentThread) { "Must not be called on the main thread" }
    }
}
