/*
 * Hands out a java.util.Random per thread, created lazily on each thread's first random() call.
 */
package app.purchase

import java.util.Random

class RandomSource : BaseRandomSource() {
    private val perThread = PerThreadRandom()
    override fun random(): Random {
        return perThread.get()
    }

    private class PerThreadRandom : ThreadLocal<Random>() {
        override fun initialValue(): Random {
            return Random()
        }
    }
}
