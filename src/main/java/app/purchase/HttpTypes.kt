package app.purchase

typealias HttpRequest = okhttp3.Request

typealias HttpResponse = okhttp3.Response

typealias ProgressCallback = okhttp3.internal.cache.CacheStrategy
