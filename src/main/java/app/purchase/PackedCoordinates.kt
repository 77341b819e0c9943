/*
 * Holds two Ints, packs high into the upper 16 bits plus low, and compares by both fields.
 */
package app.purchase

class PackedCoordinates(val low: Int, val high: Int)
{
    companion object {}

    fun packed(): Int
    {
        // Example: low 5, high 2 gives 131077; low is added unmasked, so values outside 0..65535
        // overlap high's bits.
        return (high shl 16) + low
    }

    override fun equals(other: Any?): Boolean
    {
        if (this === other) return true
        if (other !is PackedCoordinates) return false

        if (low != other.low) return false
        if (high != other.high) return false

        return true
    }

    override fun hashCode(): Int
    {
        // Matches packed().
        return low + (high shl 16)
    }

    override fun toString(): String
    {
        return "$low|$high"
    }
}
