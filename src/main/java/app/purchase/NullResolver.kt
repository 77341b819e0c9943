/*
 * Resolver that ignores its input and context and always returns null.
 */
package app.purchase

class NullResolver : Resolver {
    override fun resolve(input: ResolveInput, context: ResolveContext): ResolveResult? {
        return null
    }
}
