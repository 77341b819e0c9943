/*
 * Serializes a primitive array as a list through kotlinx.serialization. Encoding gives the size
 * first and lets the subclass write the elements. Decoding starts from an empty array's builder,
 * hands each element index to the subclass, and turns the builder into the array once the
 * structure has ended.
 */
package app.purchase

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.listSerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.encodeCollection

/**
 * Serializes a primitive array A as a list of E without boxing: subclasses write and read the
 * elements, B collects them while decoding.
 */
@OptIn(ExperimentalSerializationApi::class)
abstract class PrimitiveArraySerializer<E, A, B : ArrayBuilder<A>>(elementSerializer: KSerializer<E>) :
    KSerializer<A> {
    override val descriptor: SerialDescriptor = listSerialDescriptor(elementSerializer.descriptor)

    protected abstract fun CompositeEncoder.writeContent(value: A, size: Int)

    protected abstract fun A.getSize(): Int

    protected abstract fun empty(): A

    protected abstract fun CompositeDecoder.readElement(index: Int, builder: B, checkIndex: Boolean)

    protected abstract fun A.toBuilder(): B

    override fun serialize(encoder: Encoder, value: A) {
        val size = value.getSize()
        encoder.encodeCollection(descriptor, size) { writeContent(value, size) }
    }

    override fun deserialize(decoder: Decoder): A {
        val builder = empty().toBuilder()
        val input = decoder.beginStructure(descriptor)
        // A sequential decoder gives the count first, so elements are read in order from 0 until
        // size with no index check. Otherwise indices arrive one at a time until DECODE_DONE, and
        // the subclass checks each one.
        if (input.decodeSequentially()) {
            val size = input.decodeCollectionSize(descriptor)
            // Reserving the known size up front means the builder does not have to regrow while
            // elements are read.
            builder.ensureCapacity(size)
            for (index in 0 until size) input.readElement(index, builder, false)
        } else {
            while (true) {
                val index = input.decodeElementIndex(descriptor)
                if (index == CompositeDecoder.DECODE_DONE) break
                input.readElement(index, builder, true)
            }
        }
        input.endStructure(descriptor)
        return builder.toArray()
    }
}
