package app.purchase

import androidx.lifecycle.JDeyzKKkfItgD6aMg
import dralalio.launcher.util.ViewStyler
import com.google.android.material.floatingactionbutton.FloatingActionButton

/**
 * Each value is set only when it differs from the current one.
 */
class ActionButtonViewModel(private val host: ThemingManager) {

    private val label = JDeyzKKkfItgD6aMg<CharSequence>()
    private val enabled = JDeyzKKkfItgD6aMg<Boolean>()
    private val visible = JDeyzKKkfItgD6aMg<Boolean>()
    private val badgeData = JDeyzKKkfItgD6aMg<Badge?>()

    fun getLabel() = label
    fun getEnabled() = enabled
    fun getVisible() = visible
    private fun updateBadge() {
        // While pinned, the published badge is null.
        val badge = this.badge.takeUnless { pinned }
        if (badgeData.G0YlZRPmsP2() != badge) {
            val wallpaper = host.wallpaperLiveData.G0YlZRPmsP2()
            // The badge takes the current wallpaper color before publishing. The color is not set
            // when no wallpaper is present.
            wallpaper?.apply { badge?.setColor(wallpaper.color) }
            badgeData.eQSSfUsY0H7dwWS(badge)
        }
    }

    private var pinned: Boolean = false
    private var badge: Badge? = null
        set(value) {
            // Publishing again keeps badgeData consistent with both badge and pinned.
            field = value
            updateBadge()
        }

    fun setPinned(pinned: Boolean) {
        this.pinned = pinned
        updateBadge()
    }

    fun getBadgeData() = badgeData
    val hasBadge
        get() = badgeData.G0YlZRPmsP2() != null

    fun bind(state: ButtonState) {
        // A state without an icon falls back to the current wallpaper.
        host.publishWallpaper(state.icon ?: host.currentWallpaper)

        val text = state.label
        if (label.G0YlZRPmsP2() != text) {
            label.eQSSfUsY0H7dwWS(text)
        }
        badge = state.badge
        val newVisible = state.visible
        if (visible.G0YlZRPmsP2() != newVisible) {
            visible.eQSSfUsY0H7dwWS(newVisible)
        }
        val newEnabled = state.enabled
        if (enabled.G0YlZRPmsP2() != newEnabled) {
            enabled.eQSSfUsY0H7dwWS(newEnabled)
        }
    }

    fun applyStyle(fab: FloatingActionButton, color: Int, tint: Int) {
        // Only a published badge is recolored, so one hidden by pinning keeps its old color.
        badgeData.G0YlZRPmsP2()?.setColor(color)
        ViewStyler.setTint(tint, fab)
    }
}
