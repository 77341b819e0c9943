/*
 * Open exception flagging retryability; its default message embeds the cause's message or
 * placeholder text.
 */
package dralalio.launcher.util

open class ServerConnectionException(val retryable: Boolean, cause: Throwable? = null, message: String? = "Server connection exception: ${cause?.message ?: "no cause message"}") : Exception(message, cause)
