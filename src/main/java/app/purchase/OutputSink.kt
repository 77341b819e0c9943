/*
 * Declares a Closeable, Flushable type with request, body, callback and hit-tracking operations.
 * Every method body, flush and close included, throws NullPointerException.
 */
package app.purchase

import okhttp3.internal.cache.CacheRequest
import java.io.Closeable
import java.io.Flushable

class OutputSink : Closeable, Flushable {
    fun execute(request: HttpRequest): HttpResponse = throw NullPointerException()

    fun cancel(request: HttpRequest): Unit = throw NullPointerException()

    fun readBody(response: HttpResponse): CacheRequest = throw NullPointerException()

    fun setCallback(callback: ProgressCallback): Unit = throw NullPointerException()

    fun trackHit(): Unit = throw NullPointerException()

    override fun flush(): Unit = throw NullPointerException()

    override fun close(): Unit = throw NullPointerException()
}
