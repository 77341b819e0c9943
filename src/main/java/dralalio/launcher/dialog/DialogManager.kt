package dralalio.launcher.dialog

import android.app.Activity
import android.view.ViewGroup
import dralalio.launcher.core.AppContainer
import dralalio.launcher.core.LauncherApplication

/** The container's dialog manager: shows a dialog over the activity in front (else the home activity). */
class DialogManager(internal val app: AppContainer) : DialogHost {

    override fun getContainer(): ViewGroup =
        (app.foregroundActivity ?: app.activity!!).findViewById(android.R.id.content)

    fun showDialog(dialog: DialogPresenter): Presenter<out DialogPresenter> =
        dialog.createPresenter(this).also {
            it.onDialogShown()
            dialog.onShown()
        }


    companion object {
        /** Shows a cancelable confirm dialog built by [block]; nothing while there is no activity. */
        fun show(activity: Activity?, block: ConfirmDialogPresenter.Builder.() -> Unit) {
            activity ?: return
            LauncherApplication.getContainer(activity).dialogManager().showDialog(ConfirmDialogPresenter(activity, true, block))
        }
    }
}

/** Shows a message dialog that the block fills. */
fun DialogManager.show(block: (MessagePresenter) -> Unit) = showDialog(MessagePresenter(app).also(block))
