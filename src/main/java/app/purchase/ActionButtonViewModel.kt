/*
 * Holds a floating action button's label, enabled state, visibility and badge as LiveData for a
 * view to observe. bind copies a ButtonState into these holders and sets each one only when its
 * value differs, so observers are not notified again for the same value. The badge is published
 * only while the button is not pinned. Both setPinned and the badge setter rerun updateBadge,
 * which tints the badge with the wallpaper color before publishing it.
 */
package app.purchase

import androidx.lifecycle.MutableLiveData
import dralalio.launcher.util.ViewStyler
import com.google.android.material.floatingactionbutton.FloatingActionButton

class ActionButtonViewModel(private val host: ThemingManager) {

    private val label = MutableLiveData<CharSequence>()
    private val enabled = MutableLiveData<Boolean>()
    private val visible = MutableLiveData<Boolean>()
    private val badgeData = MutableLiveData<Badge?>()

    fun getLabel() = label
    fun getEnabled() = enabled
    fun getVisible() = visible
    private fun updateBadge() {
        // While pinned, the published badge is null.
        val badge = this.badge.takeUnless { pinned }
        if (badgeData.getValue() != badge) {
            val wallpaper = host.wallpaperLiveData.getValue()
            wallpaper?.apply { badge?.setColor(wallpaper.color) }
            badgeData.setValue(badge)
        }
    }

    private var pinned: Boolean = false
    private var badge: Badge? = null
        set(value) {
            field = value
            updateBadge()
        }

    fun setPinned(pinned: Boolean) {
        this.pinned = pinned
        updateBadge()
    }

    fun getBadgeData() = badgeData
    /**
     * This reads the published value, so it is false while pinned even if bind supplied a badge.
     */
    val hasBadge
        get() = badgeData.getValue() != null

    fun bind(state: ButtonState) {
        // Falls back to the host's current wallpaper when the state has no icon.
        host.publishWallpaper(state.icon ?: host.currentWallpaper)

        val text = state.label
        if (label.getValue() != text) {
            label.setValue(text)
        }
        badge = state.badge
        val newVisible = state.visible
        if (visible.getValue() != newVisible) {
            visible.setValue(newVisible)
        }
        val newEnabled = state.enabled
        if (enabled.getValue() != newEnabled) {
            enabled.setValue(newEnabled)
        }
    }

    fun applyStyle(fab: FloatingActionButton, color: Int, tint: Int) {
        badgeData.getValue()?.setColor(color)
        ViewStyler.setTint(tint, fab)
    }
}
