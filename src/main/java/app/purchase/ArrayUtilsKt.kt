/*
 * Thin wrappers over System.arraycopy, Arrays.copyOfRange, Arrays.fill and Arrays.sort that add
 * Kotlin default arguments, so callers can pass just the arrays for whole-array operations;
 * out-of-range indices surface as the JDK calls' exceptions.
 */
package app.purchase

import java.util.Arrays

public fun copyFloats(
    source: FloatArray,
    destination: FloatArray,
    destinationOffset: Int = 0,
    startIndex: Int = 0,
    endIndex: Int = source.size
): FloatArray {
    // Copies endIndex - startIndex elements, so startIndex 2 and endIndex 5 put three values at
    // destinationOffset; a negative count throws IndexOutOfBoundsException.
    System.arraycopy(source, startIndex, destination, destinationOffset, endIndex - startIndex)
    return destination
}

public inline fun <T> copyArray(
    source: Array<T>,
    destination: Array<T>,
    destinationOffset: Int = 0,
    startIndex: Int = 0,
    endIndex: Int = source.size
): Array<T> {
    System.arraycopy(source, startIndex, destination, destinationOffset, endIndex - startIndex)
    return destination
}

public inline fun <T> Array<T>.asList(): List<T> {
    return ArrayLists.asList(this)
}

public fun copyBytes(
    source: ByteArray,
    destination: ByteArray,
    destinationOffset: Int = 0,
    startIndex: Int = 0,
    endIndex: Int = source.size
): ByteArray {
    System.arraycopy(source, startIndex, destination, destinationOffset, endIndex - startIndex)
    return destination
}

public fun copyRange(
    source: ByteArray,
    startIndex: Int,
    endIndex: Int
): ByteArray {
    ArrayRangeChecks.checkToIndex(endIndex, source.size)
    // Returns a new array of endIndex - startIndex bytes; startIndex greater than endIndex throws
    // IllegalArgumentException.
    return Arrays.copyOfRange(source, startIndex, endIndex)
}

public fun fillFloats(
    array: FloatArray,
    element: Float,
    fromIndex: Int = 0,
    toIndex: Int = array.size
) {
    // Fills the half-open range from fromIndex up to, but not including, toIndex.
    Arrays.fill(array, fromIndex, toIndex, element)
}

public inline fun <T> Array<out T>.fillArray(
    element: T,
    fromIndex: Int = 0,
    toIndex: Int = this.size
) {
    Arrays.fill(this, fromIndex, toIndex, element)
}

public inline fun <T> Array<T>.sortArray(comparator: Comparator<in T>) {
    // Skips the sort for arrays with zero or one element; object sorting in Arrays.sort is stable.
    if (size > 1) Arrays.sort(this, comparator)
}
