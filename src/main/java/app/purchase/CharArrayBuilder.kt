/*
 * A char buffer that grows to at least double its size as chars are appended; the initial array's
 * contents count as written.
 */
package app.purchase

class CharArrayBuilder(initialBuffer: CharArray) : ArrayBuilder<CharArray>() {

    private var buffer: CharArray = initialBuffer
    // The initial content counts as written, as in ByteArrayBuilder.
    private var count: Int = initialBuffer.size

    init {
        ensureCapacity(10)
    }

    override fun size(): Int = count

    override fun toArray(): CharArray = buffer.copyOf(size())

    fun append(c: Char) {
        ensureCapacity()
        buffer[count++] = c
    }

    override fun ensureCapacity(capacity: Int) {
        if (buffer.size < capacity) {
            // For example, a full 10-char buffer that needs 11 grows to 20, so appends copy
            // rarely.
            buffer = buffer.copyOf(capacity.coerceAtLeast(buffer.size * 2))
        }
    }
}
