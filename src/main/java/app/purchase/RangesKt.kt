/*
 * Range and clamping helpers for Int, Long and Float. The coerce functions clamp a value to one or
 * both bounds, and downTo, until and step build Int progressions.
 */
package app.purchase

public infix fun Int.downTo(to: Int): IntProgression {
    // Always steps by -1, so 3 downTo 5 is empty.
    return IntProgression.fromClosedRange(this, to, -1)
}

public fun Long.coerceAtMost(maximumValue: Long): Long {
    return if (this > maximumValue) maximumValue else this
}

public fun Int.coerceAtLeast(minimumValue: Int): Int {
    return if (this < minimumValue) minimumValue else this
}

public fun Float.coerceIn(minimumValue: Float, maximumValue: Float): Float {
    // As in the Int version, reversed bounds throw before any comparison is made.
    if (minimumValue > maximumValue) throw IllegalArgumentException("Cannot coerce value to an empty range: maximum $maximumValue is less than minimum $minimumValue.")
    return when {
        this < minimumValue -> minimumValue
        this > maximumValue -> maximumValue
        else -> this
    }
}

public fun Long.coerceAtLeast(minimumValue: Long): Long {
    return if (this < minimumValue) minimumValue else this
}

public fun Float.coerceAtMost(maximumValue: Float): Float {
    return if (this > maximumValue) maximumValue else this
}

public fun Float.coerceAtLeast(minimumValue: Float): Float {
    return if (this < minimumValue) minimumValue else this
}

// No value lies below Int.MIN_VALUE, so the range is empty then.
public infix fun Int.until(to: Int): IntRange {
    // Otherwise the end is exclusive: 3 until 0 gives 3..-1, which is empty.
    return if (to <= Int.MIN_VALUE) IntRange.EMPTY else this .. (to - 1)
}

public infix fun IntProgression.step(step: Int): IntProgression {
    checkStepIsPositive(step > 0, step)
    // Keeps the receiver's direction: (10 downTo 1) step 3 becomes step -3, giving 10, 7, 4, 1.
    return IntProgression.fromClosedRange(first, last, if (this.step > 0) step else -step)
}

public fun Int.coerceIn(minimumValue: Int, maximumValue: Int): Int {
    // Reversed bounds throw; otherwise 15.coerceIn(0, 10) returns 10 and -2 returns 0.
    if (minimumValue > maximumValue) throw IllegalArgumentException("Cannot coerce value to an empty range: maximum $maximumValue is less than minimum $minimumValue.")
    return when {
        this < minimumValue -> minimumValue
        this > maximumValue -> maximumValue
        else -> this
    }
}

public fun Int.coerceAtMost(maximumValue: Int): Int {
    return if (this > maximumValue) maximumValue else this
}
