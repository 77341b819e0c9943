package app.purchase

import app.purchase.FAOYLwM9Y5uwsENA8Nf9C98w
import java.io.Closeable
import java.io.Flushable

class OutputSink : Closeable, Flushable {
    fun execute(request: HttpRequest): HttpResponse = throw NullPointerException()

    fun cancel(request: HttpRequest): Unit = throw NullPointerException()

    fun readBody(response: HttpResponse): FAOYLwM9Y5uwsENA8Nf9C98w = throw NullPointerException()

    fun setCallback(callback: ProgressCallback): Unit = throw NullPointerException()

    fun trackHit(): Unit = throw NullPointerException()

    override fun flush(): Unit = throw NullPointerException()

    override fun close(): Unit = throw NullPointerException()
}
