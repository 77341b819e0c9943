package app.purchase

import kotlin.random.Random

/**
 * A Kotlin Random that draws its bits from the java.util.Random that random() hands out.
 */
abstract class BaseRandomSource : Random() {
    abstract fun random(): java.util.Random

    // The upper bitCount bits of a random Int; 0 bits gives 0.
    override fun nextBits(bitCount: Int): Int =
        random().nextInt().ushr(32 - bitCount) and (-bitCount).shr(31)
}
