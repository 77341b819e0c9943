/*
 * Names a HashMap serial descriptor, passing key and value descriptors to KeyValueDescriptor.
 */
package app.purchase

import kotlinx.serialization.descriptors.SerialDescriptor

class HashMapDescriptor(
    keyDescriptor: SerialDescriptor,
    valueDescriptor: SerialDescriptor,
) : KeyValueDescriptor("kotlin.collections.HashMap",
        keyDescriptor,
        valueDescriptor)
