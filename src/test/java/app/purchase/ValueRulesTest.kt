/*
 * Checks three value rules: how PackedCoordinates packs and compares, how NumberRounding clamps
 * and rejects NaN, and which of Chinese or Japanese LocaleListCompat reports as preferred.
 */
package app.purchase

import android.os.LocaleList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ValueRulesTest {

    @Test
    fun packedCoordinatesPackHighOverLowAndCompareBoth() {
        // The second value sits in the high 16 bits and the first in the low bits: 2 × 65536 + 3 =
        // 131075.
        assertEquals(131075, PackedCoordinates(3, 2).packed())
        assertEquals(PackedCoordinates(3, 2), PackedCoordinates(3, 2))
        assertEquals(PackedCoordinates(3, 2).hashCode(), PackedCoordinates(3, 2).packed())
        // Order matters, so swapping the two values gives a different instance.
        assertNotEquals(PackedCoordinates(2, 3), PackedCoordinates(3, 2))
        assertEquals("3|2", PackedCoordinates(3, 2).toString())
    }

    @Test
    fun roundingRefusesNaNAndClampsToInt() {
        // Values beyond the Int range clamp to its bounds, and 2.5 rounds up to 3.
        assertEquals(Int.MAX_VALUE, NumberRounding.roundDoubleToInt(3e9))
        assertEquals(Int.MIN_VALUE, NumberRounding.roundDoubleToInt(-3e9))
        assertEquals(3, NumberRounding.roundDoubleToInt(2.5))
        assertEquals(Int.MAX_VALUE, NumberRounding.roundFloatToInt(3e9f))
        // Each NaN call must throw IllegalArgumentException. The AssertionError thrown on success
        // is not caught, so it fails the test.
        for (nan in listOf({ NumberRounding.roundDoubleToInt(Double.NaN) }, { NumberRounding.roundFloatToInt(Float.NaN) })) {
            try {
                nan()
                throw AssertionError("NaN must fail")
            } catch (e: IllegalArgumentException) {
            }
        }
    }

    @Test
    fun firstOfJapaneseOrChineseInTheListIsPreferred() {
        // Chinese comes before Japanese in the list, so Chinese is preferred even though the
        // default locale is French.
        LocaleList.setDefault(LocaleList(Locale.FRENCH, Locale.CHINESE, Locale.JAPANESE))
        Locale.setDefault(Locale.FRENCH)
        val chineseFirst = LocaleListCompat.createFromSystem()
        assertTrue(chineseFirst.isChinesePreferred())
        assertFalse(chineseFirst.isJapanesePreferred())

        // Here Japanese precedes Chinese in the list, yet the Chinese default Locale still makes
        // Chinese the preferred one.
        LocaleList.setDefault(LocaleList(Locale.GERMAN, Locale.JAPANESE, Locale.CHINESE))
        Locale.setDefault(Locale.CHINESE)
        val chineseDefault = LocaleListCompat.createFromSystem()
        assertTrue(chineseDefault.isChinesePreferred())
        assertFalse(chineseDefault.isJapanesePreferred())
    }
}
