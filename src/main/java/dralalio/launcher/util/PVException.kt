/*
 * An exception carrying a code and ErrorType; code 0 counts as success.
 */
package dralalio.launcher.util

import app.purchase.ErrorType

/**
 * Code 4 with cause message "timeout" gives "Error code 4: timeout".
 */
class PVException(val code: Int, val errorType: ErrorType, cause: Throwable?) : Exception(
        "Error code $code" + (cause?.message?.run { ": $this" } ?: "No message attached."), cause) {

    val isSuccess: Boolean
        get() = this.code == 0

    val isRetryable: Boolean
        get() = code in arrayOf(7, 4, 2, 3, 9, 10)

}
