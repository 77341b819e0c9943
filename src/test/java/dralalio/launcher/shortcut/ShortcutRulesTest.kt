/*
 * Checks default methods of ShortcutDao and ShortcutLike without a real implementation. unused()
 * builds a dynamic proxy on which every call throws, and each test object delegates to it with by.
 * A test overrides only the members it needs and sends the tested method to the interface default
 * through super<...>.
 */
package dralalio.launcher.shortcut

import app.purchase.PackedCoordinates
import common.ShortcutLog
import org.junit.Assert.assertEquals
import org.junit.Test
import java.lang.reflect.Proxy

class ShortcutRulesTest {

    /**
     * Any call a test does not override fails with UnsupportedOperationException, so a default
     * that used another member would show up.
     */
    private inline fun <reified T> unused(): T = Proxy.newProxyInstance(
        T::class.java.classLoader, arrayOf(T::class.java)) { _, _, _ -> throw UnsupportedOperationException() } as T

    @Test
    fun insertItemsWritesPositionsUntilAnEntryIsNotOnThePage() {
        val written = mutableListOf<Pair<Int, Int>>()
        val dao = object : ShortcutDao by unused() {
            override fun updatePosition(targetLocation: Int, index: Int) {
                written += targetLocation to index
            }

            override fun insertItems(entries: List<ShortcutLog.Entry>) = super<ShortcutDao>.insertItems(entries)
        }
        fun entry(low: Int, high: Int, position: Int) =
            ShortcutLog.Entry(ShortcutLog.Location(PackedCoordinates(low, high)), position)

        try {
            // Three entries carry 2 in their second coordinate and one carries 1. Writing stops at
            // that entry with IllegalStateException, so the fourth is never written.
            dao.insertItems(listOf(entry(5, 2, 0), entry(6, 2, 1), entry(7, 1, 2), entry(8, 2, 3)))
            throw AssertionError("an entry off the page must fail")
        } catch (e: IllegalStateException) {
        }
        assertEquals(listOf(5 to 0, 6 to 1), written)
    }

    @Test
    fun labelFallsBackFromShortToLongToEmpty() {
        fun shortcut(short: CharSequence?, long: CharSequence?) = object : ShortcutLike by unused() {
            override fun getShortLabel() = short
            override fun getLongLabel() = long
            override fun getLabel() = super<ShortcutLike>.getLabel()
        }
        assertEquals("Mail", shortcut("Mail", "Send mail").getLabel())
        // An empty short label is kept rather than replaced, because only null falls back to the
        // long label.
        assertEquals("", shortcut("", "Send mail").getLabel())
        assertEquals("Send mail", shortcut(null, "Send mail").getLabel())
        assertEquals("", shortcut(null, null).getLabel())
    }
}
