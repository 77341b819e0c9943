/*
 * Wraps the kotlinx.serialization builtin serializers in plain top-level functions for each
 * primitive type, primitive array, list, map and Unit, plus a nullable() extension. Each function
 * forwards to the matching library factory or companion serializer() call, so callers get the
 * library's own serializers. List and map serializers are built from the element, key and value
 * serializers passed in.
 */
package app.purchase

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.*

public fun doubleArraySerializer(): KSerializer<DoubleArray> = DoubleArraySerializer()

public fun doubleSerializer(companion: kotlin.Double.Companion): KSerializer<kotlin.Double> = Double.serializer()

public fun booleanArraySerializer(): KSerializer<BooleanArray> = BooleanArraySerializer()

public fun <T> listSerializer(elementSerializer: KSerializer<T>): KSerializer<List<T>> = ListSerializer(elementSerializer)

public fun byteSerializer(companion: kotlin.Byte.Companion): KSerializer<kotlin.Byte> = Byte.serializer()

public fun shortArraySerializer(): KSerializer<ShortArray> = ShortArraySerializer()

public fun intArraySerializer(): KSerializer<IntArray> = IntArraySerializer()

public fun integerSerializer(companion: kotlin.Int.Companion): KSerializer<kotlin.Int> = Int.serializer()

public fun booleanSerializer(companion: kotlin.Boolean.Companion): KSerializer<kotlin.Boolean> = Boolean.serializer()

public fun floatSerializer(companion: kotlin.Float.Companion): KSerializer<kotlin.Float> = Float.serializer()

public fun charSerializer(companion: kotlin.Char.Companion): KSerializer<kotlin.Char> = Char.serializer()

public fun longArraySerializer(): KSerializer<LongArray> = LongArraySerializer()

public fun stringSerializer(companion: kotlin.String.Companion): KSerializer<kotlin.String> = String.serializer()

public fun floatArraySerializer(): KSerializer<FloatArray> = FloatArraySerializer()

public fun unitSerializer(unit: kotlin.Unit): KSerializer<kotlin.Unit> = Unit.serializer()

public fun byteArraySerializer(): KSerializer<ByteArray> = ByteArraySerializer()

public fun longSerializer(companion: kotlin.Long.Companion): KSerializer<kotlin.Long> = Long.serializer()

/**
 * A serializer whose descriptor is already nullable is returned as is through an unchecked cast,
 * so repeated calls never wrap it twice. Any other serializer is wrapped with the library's
 * nullable property, whose descriptor accepts null.
 */
public fun <T : Any> KSerializer<T>.nullable(): KSerializer<T?> =
    if (this.descriptor.isNullable) (this as KSerializer<T?>) else this.nullable

/**
 * Entries are encoded as key and value pairs using the two given serializers.
 */
public fun <K, V> mapSerializer(keySerializer: KSerializer<K>, valueSerializer: KSerializer<V>): KSerializer<Map<K, V>> = MapSerializer(keySerializer, valueSerializer)

public fun shortSerializer(companion: kotlin.Short.Companion): KSerializer<kotlin.Short> = Short.serializer()

public fun charArraySerializer(): KSerializer<CharArray> = CharArraySerializer
