/*
 * Checks the serialization helpers against the kotlinx JSON format. It covers char and int array
 * serializers, nullable wrapping, the element lookup rules of HashMapDescriptor and the fixed
 * result of ValueSerializer. Each test builds its serializers fresh and shares no state.
 * assertFails accepts only an IllegalArgumentException.
 */
package app.purchase

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.StructureKind
import kotlinx.serialization.json.Json
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class SerializersTest {
    @Test
    fun arraySerializersRoundTripThroughJson() {
        val chars = charArrayOf('a', 'b', 'c')
        // Each char is encoded as its own one-letter JSON string, so three chars give a
        // three-string array.
        val json = Json.encodeToString(charArraySerializer(), chars)
        assertEquals("[\"a\",\"b\",\"c\"]", json)
        // More than the builder's initial room of 10, so decoding grows it.
        val many = "[" + (1..12).joinToString(",") { "\"x\"" } + "]"
        assertArrayEquals(CharArray(12) { 'x' }, Json.decodeFromString(charArraySerializer(), many))
        assertArrayEquals(chars, Json.decodeFromString(charArraySerializer(), json))

        val ints = intArrayOf(3, 1, 2)
        // Only the round trip is checked here, not the JSON text the int array encodes to.
        assertArrayEquals(ints, Json.decodeFromString(intArraySerializer(), Json.encodeToString(intArraySerializer(), ints)))
    }

    @Test
    fun nullableWrapsOnlyNonNullableSerializers() {
        val nullable = String.serializer().nullable()
        assertTrue(nullable.descriptor.isNullable)
        assertEquals("null", Json.encodeToString(nullable, null))
        assertEquals(null, Json.decodeFromString(nullable, "null"))
        assertEquals("x", Json.decodeFromString(nullable, "\"x\""))
        @Suppress("UNCHECKED_CAST")
        assertSame(nullable, (nullable as KSerializer<Any>).nullable())
    }

    @Test
    fun hashMapDescriptorNamesAndAlternatesKeyAndValue() {
        val key = String.serializer().descriptor
        val value = Int.serializer().descriptor
        val descriptor = HashMapDescriptor(key, value)
        assertEquals("kotlin.collections.HashMap", descriptor.serialName)
        assertEquals(StructureKind.MAP, descriptor.kind)
        assertSame(key, descriptor.getElementDescriptor(0))
        assertSame(value, descriptor.getElementDescriptor(1))
        // Element descriptors alternate by parity: even indices give the key and odd ones the
        // value, so index 3, being odd, gives the value just like index 1.
        assertSame(value, descriptor.getElementDescriptor(3))
        // Element names are the index written in decimal, and getElementIndex parses them back, so
        // "1" maps to 1.
        assertEquals("1", descriptor.getElementName(1))
        assertEquals(1, descriptor.getElementIndex("1"))
        // A negative index is rejected, and so is a name that is not a number.
        assertFails { descriptor.getElementDescriptor(-1) }
        assertFails { descriptor.getElementIndex("key") }
    }

    @Test
    fun valueSerializerWritesEmptyStructureAndReadsFixedValue() {
        val fixed = Any()
        val serializer = ValueSerializer("Fixed", fixed)
        // Encoding ignores the value it is given and always writes an empty object.
        assertEquals("{}", Json.encodeToString(serializer, Any()))
        // Decoding ignores the empty object's content and returns the instance given to the
        // constructor.
        assertSame(fixed, Json.decodeFromString(serializer, "{}"))
    }

    /**
     * Passes only if the block throws IllegalArgumentException. Any other exception propagates,
     * and no exception at all fails with an AssertionError.
     */
    private fun assertFails(block: () -> Unit) {
        try {
            block()
        } catch (e: IllegalArgumentException) {
            return
        }
        throw AssertionError("expected IllegalArgumentException")
    }
}
