/*
 * Local names for OkHttp types, plus a helper that turns a string into a typed request body.
 */
package app.purchase

import okhttp3.MediaType
import okhttp3.RequestBody.Companion.toRequestBody

typealias HttpRequest = okhttp3.Request

typealias HttpResponse = okhttp3.Response

typealias ProgressCallback = okhttp3.internal.cache.CacheStrategy

object HttpRequestBody {
    fun create(content: String, type: MediaType) = content.toRequestBody(type)
}
