package dralalio.launcher.dialog

import android.view.ViewGroup
import dralalio.launcher.core.AppContainer

/** The container's dialog manager: shows a dialog over the home activity. */
class DialogManager(private val app: AppContainer) : DialogHost {

    override fun getContainer(): ViewGroup = app.activity!!.findViewById(android.R.id.content)

    fun showDialog(dialog: DialogPresenter): Presenter<out DialogPresenter> =
        dialog.createPresenter(this).also {
            it.onDialogShown()
            dialog.onShown()
        }

    /** Shows a message dialog that the block fills. */
    fun show(block: (MessagePresenter) -> Unit) = showDialog(MessagePresenter(app).also(block))
}
