package app.purchase

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.KSerializer

interface PolymorphicRegistrar {
    fun <Base, Sub : Base> registerSubclass(baseClass: ClassKey<Base>, subClass: ClassKey<Sub>, serializer: KSerializer<Sub>)
    /**
     * The provider maps a String to a deserializer for Base, or null if none.
     */
    fun <Base> registerDefaultDeserializer(baseClass: ClassKey<Base>, defaultSerializerProvider: ParamOneFunction<in String, out DeserializationStrategy<out Base>?>)
    fun <T> registerSerializer(kClass: ClassKey<T>, serializer: KSerializer<T>)
}
