package app.purchase

object MathUtils {
    /** [value] kept within [min] and [max], tested in that order as androidx.core's MathUtils.clamp does. */
    fun clamp(value: Int, min: Int, max: Int): Int = if (value < min) min else if (value > max) max else value

    fun max(a: Int, b: Int) = Math.max(a, b)

    fun min(a: Int, b: Int) = Math.min(a, b)
}
