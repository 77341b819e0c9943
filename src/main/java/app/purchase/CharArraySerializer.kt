/*
 * Serializes a CharArray as a sequence of Char elements by filling in the element, size and
 * builder hooks of the generic PrimitiveArraySerializer.
 */
package app.purchase

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder

object CharArraySerializer :
    PrimitiveArraySerializer<Char, CharArray, CharArrayBuilder>(Char.serializer()),
    KSerializer<CharArray> {
    override fun CompositeEncoder.writeContent(
        value: CharArray,
        size: Int,
    ) {
        // Writes only the first size chars, each at its own element index.
        for (i in 0 until size) {
            encodeCharElement(descriptor, i, value[i])
        }
    }

    override fun CharArray.getSize(): Int = size

    override fun empty(): CharArray = CharArray(0)

    override fun CompositeDecoder.readElement(
        index: Int,
        builder: CharArrayBuilder,
        checkIndex: Boolean,
    ) {
        // Each decoded char is appended, so the array keeps the order in which elements are read.
        builder.append(decodeCharElement(descriptor, index))
    }

    override fun CharArray.toBuilder(): CharArrayBuilder = CharArrayBuilder(this)
}
