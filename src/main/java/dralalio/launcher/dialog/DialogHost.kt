package dralalio.launcher.dialog

import android.view.ViewGroup

/** Where dialogs put their views: a full-screen container over the activity. */
interface DialogHost {
    fun getContainer(): ViewGroup
}
