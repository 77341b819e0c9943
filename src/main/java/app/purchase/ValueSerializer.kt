/*
 * Implements KSerializer for one fixed value; its OBJECT-kind descriptor declares no elements, so
 * the encoded form carries no fields.
 */
package app.purchase

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.StructureKind
import kotlinx.serialization.descriptors.buildSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** Serializes a fixed instance as an empty structure and always deserializes to that instance. */
internal class ValueSerializer<T>(
    serialName: String,
    private val value: T
) : KSerializer<T> {
    /**
     * The opt-in is required because buildSerialDescriptor is marked InternalSerializationApi.
     */
    @OptIn(InternalSerializationApi::class)
    override val descriptor: SerialDescriptor =
        buildSerialDescriptor(serialName, StructureKind.OBJECT)

    override fun deserialize(decoder: Decoder): T {
        // Opening and closing the structure consumes the empty object from the input, such as {}
        // in JSON, before the stored value is returned.
        decoder.beginStructure(descriptor).endStructure(descriptor)
        return value
    }

    /**
     * The argument is never written, so every value produces the same empty structure.
     */
    override fun serialize(encoder: Encoder, value: T) =
        encoder.beginStructure(descriptor).endStructure(descriptor)
}
