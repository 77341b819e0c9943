/*
 * Contract for registering serializers: subclass serializers under a base class, a fallback
 * deserializer chosen from a String, and plain per-class serializers.
 */
package app.purchase

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.KSerializer
import kotlin.reflect.KClass

interface PolymorphicRegistrar {
    fun <Base : Any, Sub : Base> registerSubclass(baseClass: KClass<Base>, subClass: KClass<Sub>, serializer: KSerializer<Sub>)
    fun <Base : Any> registerDefaultDeserializer(baseClass: KClass<Base>, defaultSerializerProvider: Function1<in String, out DeserializationStrategy<out Base>?>)
    fun <T : Any> registerSerializer(kClass: KClass<T>, serializer: KSerializer<T>)
}
