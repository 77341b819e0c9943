package app.purchase

/**
 * Looks up a result for an input in a context; null when there is none.
 */
interface Resolver {
    fun resolve(input: ResolveInput, context: ResolveContext): ResolveResult?
}

interface ResolveInput

interface ResolveContext

interface ResolveResult
