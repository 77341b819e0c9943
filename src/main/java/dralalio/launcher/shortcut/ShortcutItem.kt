/*
 * ShortcutLike view of a stored row that carries only an id, user, package, timestamp and flags.
 * Pinned state, id, package, timestamp and user are answered from these values. Every other
 * interface method throws UnsupportedOperationException, so an instance suits only callers that
 * need those five queries.
 */
package dralalio.launcher.shortcut

import android.content.ComponentName
import android.content.Intent
import android.graphics.drawable.Drawable

class ShortcutItem(
    rowId: Int,
    private val shortcutId: String,
    private val userId: Long,
    private val packageName: String,
    private val timestamp: Long,
    private val flags: Int,
) : ShortcutLike {

    // bit 1 of the flags marks a pinned shortcut
    override fun isPinned(): Boolean = (flags and 2) == 2
    /**
     * Each method that throws gives no answer, and the inherited getLabel calls getShortLabel
     * first, so getLabel on this class throws as well.
     */
    override fun isDeclaredInManifest(): Boolean = throw UnsupportedOperationException()
    override fun isDynamic(): Boolean = throw UnsupportedOperationException()
    override fun isImmutable(): Boolean = throw UnsupportedOperationException()
    override fun getId(): String = shortcutId
    override fun getPackageName(): String = packageName
    override fun getActivity(): ComponentName = throw UnsupportedOperationException()
    override fun getShortLabel(): CharSequence? = throw UnsupportedOperationException()
    override fun getLongLabel(): CharSequence? = throw UnsupportedOperationException()
    override fun isEnabled(): Boolean = throw UnsupportedOperationException()
    override fun getDisabledMessage(): CharSequence? = throw UnsupportedOperationException()
    override fun getRank(): Int = throw UnsupportedOperationException()
    override fun getTimestamp(): Long = timestamp
    override fun getUserId(): Long = userId
    override fun getCategories(): Set<String>? = throw UnsupportedOperationException()
    override fun getIntents(): Array<out Intent>? = throw UnsupportedOperationException()
    override fun getIcon(density: Int): Drawable? = throw UnsupportedOperationException()
}
