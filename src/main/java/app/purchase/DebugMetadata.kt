package app.purchase

import kotlin.annotation.Target

/**
 * Where a coroutine frame class was written: class [c], file [f], method [m], and the line of
 * each suspension point by label [l].
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class DebugMetadata(
    val c: String = "",
    val f: String = "",
    val l: IntArray = [],
    val m: String = "",
)
