/*
 * Common read interface over shortcut data, covering labels, flags, owner, timing, intents and
 * icon. Its one default method builds a display label.
 */
package dralalio.launcher.shortcut

import android.content.ComponentName
import android.content.Intent
import android.graphics.drawable.Drawable

interface ShortcutLike {

    fun isPinned(): Boolean

    fun isDeclaredInManifest(): Boolean

    fun isDynamic(): Boolean

    fun isImmutable(): Boolean

    fun getId(): String

    fun getPackageName(): String

    fun getActivity(): ComponentName

    fun getShortLabel(): CharSequence?

    fun getLongLabel(): CharSequence?

    fun isEnabled(): Boolean

    fun getDisabledMessage(): CharSequence?

    fun getRank(): Int

    fun getTimestamp(): Long

    fun getUserId(): Long

    fun getCategories(): Set<String>?

    fun getIntents(): Array<out Intent>?

    fun getIcon(density: Int): Drawable?

    fun getLabel(): String {
        // Prefers the short label, falls back to the long one, and gives an empty string when both
        // are null. For example, a null short label and a long label "Mail" yield "Mail".
        return getShortLabel()?.toString() ?: getLongLabel()?.toString() ?: ""
    }
}
