/*
 * Appends bytes to a growable array. The initial buffer's bytes count as content, and toArray
 * copies out only the counted bytes.
 */
package app.purchase

class ByteArrayBuilder(initialBuffer: ByteArray) : ArrayBuilder<ByteArray>() {

    private var buffer: ByteArray = initialBuffer
    private var count: Int = initialBuffer.size

    init {
        ensureCapacity(10)
    }

    override fun size(): Int = count

    override fun toArray(): ByteArray = buffer.copyOf(size())

    fun write(b: Byte) {
        ensureCapacity()
        buffer[size()] = b
        count = (size() + 1)
    }

    override fun ensureCapacity(capacity: Int) {
        if (buffer.size < capacity) {
            // The array grows to at least double its size: asking for 13 on a 12-byte buffer gives
            // 24.
            buffer = buffer.copyOf(capacity.coerceAtLeast(buffer.size * 2))
        }
    }
}
