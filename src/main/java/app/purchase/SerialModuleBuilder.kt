/*
 * Sealed contract for registering subclasses and looking up polymorphic and contextual
 * serializers; all of its subclasses must be declared in this package and module.
 */
package app.purchase

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationStrategy
import kotlin.reflect.KClass

public sealed class SerialModuleBuilder {
    public abstract fun registerSubclass(registrar: PolymorphicRegistrar)

    /**
     * A nullable result lets an implementation report that no serializer matches.
     */
    public abstract fun <T : Any> polymorphicSerializer(
        baseClass: KClass<in T>,
        serialName: String?
    ): DeserializationStrategy<out T>?

    public abstract fun <T : Any> contextualSerializer(
        forClass: KClass<in T>,
        value: T
    ): SerializationStrategy<T>?
}
