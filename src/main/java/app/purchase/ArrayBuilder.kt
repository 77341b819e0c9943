package app.purchase

/**
 * A growing primitive array: size() elements are written, toArray() copies them out.
 */
abstract class ArrayBuilder<A> {
    abstract fun size(): Int

    abstract fun toArray(): A

    abstract fun ensureCapacity(capacity: Int = size() + 1)
}
