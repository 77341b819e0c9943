package app.purchase

import kotlin.coroutines.Continuation

/**
 * Called on every resume of a ContinuationImpl. It does nothing itself: a debugger can stop here
 * to follow the frames.
 */
internal fun probeCoroutineResumed(frame: Continuation<*>) {}

/**
 * The frame's place in the source, read from its [DebugMetadata] and the suspension point its
 * label field is at; null when the class has no metadata.
 */
internal fun getStackTraceElementImpl(frame: ContinuationImpl): StackTraceElement? {
    val metadata = frame.javaClass.getAnnotation(DebugMetadata::class.java) ?: return null
    val label = try {
        val field = frame.javaClass.getDeclaredField("label")
        field.isAccessible = true
        (field.get(frame) as? Int ?: 0) - 1
    } catch (e: Exception) {
        -1
    }
    val line = if (label < 0) -1 else metadata.l.getOrElse(label) { -1 }
    return StackTraceElement(metadata.c, metadata.m, metadata.f, line)
}
