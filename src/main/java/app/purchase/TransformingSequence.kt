/*
 * Lazily maps each source element through transformer, calling it only when next() asks for a
 * value.
 */
package app.purchase

class TransformingSequence<T, R>(
   private val source: Sequence<T>,
   private val transformer: (T) -> R
) : Sequence<R> {

   override fun iterator(): Iterator<R> = object : Iterator<R> {
      val iterator = source.iterator()

      override fun hasNext(): Boolean = iterator.hasNext()

      override fun next(): R = transformer(iterator.next())
   }
}
