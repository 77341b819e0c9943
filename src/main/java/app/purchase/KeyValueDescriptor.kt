/*
 * Describes a map to kotlinx.serialization as a MAP structure whose element descriptors alternate
 * between key and value by index parity. Every per-index lookup runs checkIndex first, which
 * rejects only negative indices, so indices past the elementsCount of 2 are accepted as the
 * entries continue.
 */
package app.purchase

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.SerialKind
import kotlinx.serialization.descriptors.StructureKind

/**
 * Descriptor of a map: elements alternate key and value, named by their index ("0", "1", ...).
 */
@OptIn(ExperimentalSerializationApi::class)
abstract class KeyValueDescriptor(
    override val serialName: String,
    private val keyDescriptor: SerialDescriptor,
    private val valueDescriptor: SerialDescriptor,
) : SerialDescriptor {
    override val kind: SerialKind get() = StructureKind.MAP

    override val elementsCount: Int = 2

    override fun getElementName(index: Int): String = index.toString()

    /**
     * A name that doesn't parse as an integer throws instead of returning an unknown-name index.
     */
    override fun getElementIndex(name: String): Int =
        name.toIntOrNull() ?: throw IllegalArgumentException("$name is not a valid map index")

    override fun isElementOptional(index: Int): Boolean {
        checkIndex(index)
        return false
    }

    override fun getElementAnnotations(index: Int): List<Annotation> {
        checkIndex(index)
        return emptyList()
    }

    override fun getElementDescriptor(index: Int): SerialDescriptor {
        checkIndex(index)
        // Index 3 is odd, so it gets the value descriptor; index 4 gets the key descriptor.
        return if (index % 2 == 0) keyDescriptor else valueDescriptor
    }

    private fun checkIndex(index: Int) =
        require(index >= 0) { "Illegal index $index, $serialName expects only non-negative indices" }
}
