/*
 * Companion helpers round a Double or Float to Int, and reject NaN with IllegalArgumentException.
 */
package app.purchase

open class NumberRounding : NumberRoundingBase()
{
    companion object
    {
        @JvmStatic
        fun roundDoubleToInt(d: Double): Int {
            if (java.lang.Double.isNaN(d)) {
                throw IllegalArgumentException("Cannot round NaN value.")
            } else if (d > Int.MAX_VALUE) {
                return Int.MAX_VALUE
            } else if (d < Int.MIN_VALUE) {
                return Int.MIN_VALUE
            } else {
                return Math.round(d).toInt()
            }
        }

        @JvmStatic
        fun roundFloatToInt(f: Float): Int {
            if (java.lang.Float.isNaN(f)) {
                throw IllegalArgumentException("Cannot round NaN value.");
            } else {
                // Math.round(Float) already returns an Int saturated at the Int bounds.
                return Math.round(f);
            }
        }
    }
}
