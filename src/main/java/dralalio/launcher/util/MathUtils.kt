/*
 * Float clamping to a range, and mapping a Long to its fraction of a span.
 */
package dralalio.launcher.util

object MathUtils {
    fun clamp(lower: Float, value: Float, upper: Float): Float {
        return Math.max(lower, Math.min(value, upper))
    }

    /**
     * Unclamped: start 100, end 200 gives 0.5 for 150 and 1.5 for 250.
     */
    fun inverseLerp(start: Long, end: Long, value: Long): Float {
        val range = end - start
        if (range == 0L) throw IllegalArgumentException("Can't reverse interpolate with domain size of 0")
        return (value - start).toFloat() / range
    }
}
