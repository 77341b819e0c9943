package app.purchase

import android.util.Log
import android.view.View
import android.widget.Toast
import dralalio.launcher.R
import dralalio.launcher.core.AppContainer
import dralalio.launcher.dialog.ConfirmDialogPresenter

/** Tells that the feature needs the pro version. */
class ProRequiredAction(private val container: AppContainer, private val message: CharSequence? = null) : Runnable {
    override fun run() {
        val context = container.context
        Toast.makeText(context, message ?: context.getString(R.string.purchase_pro_required), Toast.LENGTH_SHORT).show()
    }
}

/** The media player's option: whether the home screen shows the playing media. */
class EditMediaAction(private val container: AppContainer) : Runnable {
    override fun run() {
        val prefs = container.preferences
        val shown = prefs.getBoolean(KEY, true)
        container.dialogManager().showDialog(ConfirmDialogPresenter(container.context, true) {
            setTitleRes(R.string.media_player)
            setMessageRes(R.string.media_player_summary)
            setEnableButton(shown) { _, _ -> prefs.edit().putBoolean(KEY, true).apply() }
            setDisableButton(shown) { _, _ -> prefs.edit().putBoolean(KEY, false).apply() }
        })
    }

    private companion object {
        const val KEY = "dralalio.launcher.key.SHOW_MEDIA_PLAYER"
    }
}

/** No analytics service is joined: events go to the log. */
class Analytics {
    fun logEvent(name: String) {
        Log.i("Analytics", name)
    }

    fun track(name: String) = logEvent(name)
}

/** The home edit mode and the views picked in it. */
class Editor {
    var isEditMode = false
        private set
    val selection = Selection()

    /** Told when edit mode is switched on (the select-apps screen opens). */
    var onEditMode: (() -> Unit)? = null

    fun setEditMode(on: Boolean): Editor {
        isEditMode = on
        if (!on) selection.clear() else onEditMode?.invoke()
        return this
    }

    class Selection {
        val views = LinkedHashSet<View>()

        fun select(view: View) {
            view.isSelected = true
            views += view
        }

        fun clear() {
            views.forEach { it.isSelected = false }
            views.clear()
        }
    }
}
