package app.purchase

import java.util.ArrayList

internal inline fun <T> Iterable<T>.sizeOrDefault(default: Int): Int =
   if (this is Collection<*>) this.size else default

// Returns `this` when it is a [Set], or a [Collection] that needs no conversion; otherwise converts it.
internal fun <T> Iterable<T>.toCollection(collection: Iterable<T>): Collection<T> = when {
   this is Set<T> -> this
   this is Collection<T> ->
      when {
         // A Collection argument with 0 or 1 elements keeps this as it is, even when it is a large
         // ArrayList.
         collection is Collection<T> && collection.size < 2 -> this
         this.isLargeArrayList() -> this.toHashSet()
         else -> this
      }
   else -> this.toHashSet()
}

/**
 * Only ArrayLists of 3 or more elements count, so a size of 2 returns false.
 */
private fun <T> Collection<T>.isLargeArrayList(): Boolean = size > 2 && this is ArrayList<*>
