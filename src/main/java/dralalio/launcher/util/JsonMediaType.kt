/*
 * Parses the UTF-8 JSON media type once for shared OkHttp use.
 */
package dralalio.launcher.util

import okhttp3.MediaType.Companion.toMediaType

object JsonMediaType {
    val jsonMediaType = "application/json; charset=utf-8".toMediaType()
}
