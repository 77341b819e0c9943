package app.purchase

import android.content.Context
import dralalio.launcher.core.AppContainer

/** The kinds of screen the main list shows. */
enum class ScreenType { CUSTOM_ICON }

/** SelectCustomIconScreen's name for the screen base. */
typealias Screen = ButtonState

/** How a screen shows its items' icons. */
class IconSettings(val scale: Float = 1f)

/**
 * The screen base: one screen of the main list, of one [type], with its items. A paused screen
 * takes no selection.
 */
abstract class ButtonState(protected val container: AppContainer, val type: ScreenType) {
    val context: Context = container.context
    open val title: CharSequence = ""
    open val enabled: Boolean = true
    val iconSettings = IconSettings()
    var items: List<ItemTouchInfo> = emptyList()
        private set
    var isPaused = false
        private set

    open suspend fun updateHsiListAndScrollbarAsync() {
    }

    fun setItems(items: List<ItemTouchInfo>) {
        this.items = items
    }

    /** Whether the screen takes a selection now: while it is enabled and not paused. */
    open fun handleSelection(): Boolean = enabled && !isPaused

    open fun onPause() {
        isPaused = true
    }

    open fun onResume() {
        isPaused = false
    }

    open fun onIconListsChanged(check: List<AppInfo>, remove: List<AppInfo>, add: List<AppInfo>) {
    }
}
