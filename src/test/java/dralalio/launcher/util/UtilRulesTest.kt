/*
 * Checks, under Robolectric, the app's small util helpers. These are camel-case splitting, the
 * billing and purchase-verification exceptions' flags and messages, the switch-case exception's
 * message, float clamping with inverse interpolation, and a LiveData that hands each event to one
 * observer. Each test builds its inputs inline and asserts on returned values or messages, so the
 * tests share no state.
 */
package dralalio.launcher.util

import androidx.lifecycle.Observer
import app.purchase.ErrorType
import com.android.billingclient.api.BillingResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class UtilRulesTest {

    @Test
    fun camelCaseSplitsWordsAndNumbersOnlyWhenAsked() {
        assertEquals("Foo Bar Baz", CamelCaseSplitter.splitCamelCase("fooBar_baz", true).toString())
        // A run of capitals stays one word with only its first letter kept upper case, and a digit
        // starts a new word: "HTTP2" becomes "Http 2".
        assertEquals("Http 2", CamelCaseSplitter.splitCamelCase("HTTP2", true).toString())
        // With the flag false the underscore still splits, but the case change inside "fooBar"
        // does not, and the later letters of a word come out lower case.
        assertEquals("Foobar Baz", CamelCaseSplitter.splitCamelCase("fooBar_baz", false).toString())
    }

    @Test
    fun billingAndVerificationErrorsTellTransientAndRetryable() {
        // Builds a result whose debug message names its code, so the message assertions can tell
        // which result reached the exception.
        fun result(code: Int) = BillingResult.newBuilder().setResponseCode(code).setDebugMessage("code $code").build()
        // In the billing library's response codes, 6 is ERROR and 2 is SERVICE_UNAVAILABLE, and
        // both count as transient; 7, ITEM_ALREADY_OWNED, does not.
        assertTrue(BRException(result(6)).isTransient)
        assertTrue(BRException(result(2)).isTransient)
        assertFalse(BRException(result(7)).isTransient)
        assertEquals("code 7", BRException(result(7)).message)
        // A null result is accepted: it is not transient and carries a fixed message instead of a
        // debug message.
        assertFalse(BRException(null).isTransient)
        assertEquals("result is null", BRException(null).message)

        // Code 4 with a cause is retryable but not a success, and the message joins the code and
        // the cause's text.
        val retry = PVException(4, ErrorType.SERVER, IOException("timeout"))
        assertTrue(retry.isRetryable)
        assertFalse(retry.isSuccess)
        assertEquals("Error code 4: timeout", retry.message)
        assertTrue(PVException(0, ErrorType.SERVER, null).isSuccess)
        assertFalse(PVException(5, ErrorType.INVALID, null).isRetryable)
        // Without a cause, the expected text puts the fallback right after the code with nothing
        // between them.
        assertEquals("Error code 5No message attached.", PVException(5, ErrorType.INVALID, null).message)
    }

    @Test
    fun switchCaseMessageNamesTheCase() {
        assertEquals("switch default type error: case tall", SwitchCaseException("tall").message)
        // An ErrorType argument is reported as a number, here 1 for SERVER, not by its name.
        assertEquals("switch default type error: case 1", SwitchCaseException(ErrorType.SERVER).message)
        assertEquals("switch default type error: case 7", SwitchCaseException(7).message)
        // The cast selects the String-typed constructor, and null is printed as the word null.
        assertEquals("switch default type error: case null", SwitchCaseException(null as String?).message)
    }

    @Test
    fun mathClampsAndInterpolatesBack() {
        assertEquals(1f, MathUtils.clamp(1f, -3f, 2f))
        // With the bounds given as 5 and 2, the value 1 comes out as 2, so the upper bound is
        // applied last when the bounds cross.
        assertEquals(2f, MathUtils.clamp(1f, 5f, 2f))
        // (15 - 10) / (20 - 10) = 0.5; the result is not clamped, so 25 gives (25 - 10) / 10 =
        // 1.5.
        assertEquals(0.5f, MathUtils.inverseLerp(10, 20, 15))
        assertEquals(1.5f, MathUtils.inverseLerp(10, 20, 25))
        try {
            MathUtils.inverseLerp(3, 3, 3)
            // This AssertionError is not an IllegalArgumentException, so it escapes the catch and
            // fails the test if no exception was thrown.
            throw AssertionError("an empty range must fail")
        } catch (e: IllegalArgumentException) {
        }
    }

    @Test
    fun singleEventIsDeliveredOnceToOneObserverAndNeverAsNull() {
        val events = SingleEventLiveData<String?>()
        val first = mutableListOf<String?>()
        val second = mutableListOf<String?>()
        val firstObserver = Observer<String?> { first += it }
        events.observeForever(firstObserver)
        events.observeForever { second += it }
        events.setPendingValue("purchased")
        events.setPendingValue(null)
        events.removeObserver(firstObserver)
        events.setPendingValue("again")
        // "purchased" reaches only the first observer, although two were registered, and the null
        // value reaches neither; once that observer is removed, "again" goes to the second.
        assertEquals(listOf("purchased"), first)
        assertEquals(listOf("again"), second)
    }
}
