package dralalio.launcher.dialog

import android.app.Activity
import android.view.ViewGroup
import dralalio.launcher.core.AppContainer
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.text.OptionDialog

/** The container's dialog manager: shows a dialog over the activity in front (else the home activity). */
class DialogManager(internal val app: AppContainer) : DialogHost {

    override fun getContainer(): ViewGroup =
        (app.foregroundActivity ?: app.activity!!).findViewById(android.R.id.content)

    fun showDialog(dialog: DialogPresenter): Presenter<out DialogPresenter> =
        dialog.createPresenter(this).also {
            shown += it to (app.foregroundActivity ?: app.activity!!)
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
    // Fonts: the font sheet, and closing the dialogs before another step.
    private val shown = ArrayList<Pair<Presenter<out DialogPresenter>, Activity>>()

    /** Shows a sheet of options that [build] fills. */
    fun showOptions(build: (OptionDialog.Options.Builder) -> Unit) =
        showDialog(OptionDialog(OptionDialog.Options(app.context).also { build(it.Builder()) }))

    /**
     * Back: cancels the open dialog shown last (one that may not be cancelled stays); false when none
     * is open. A dialog whose activity is gone (destroyed or rebuilt) is no longer open.
     */
    fun closeShown(): Boolean {
        shown.removeAll { (dialog, over) -> dialog.isDismissed || over.isDestroyed }
        val top = shown.lastOrNull()?.first ?: return false
        if (top is BaseDialog<*>) top.cancel() else top.dismiss()
        return true
    }

    /** Dismisses the dialogs shown, then runs [then]. */
    fun closeDialogs(then: () -> Unit) {
        shown.forEach { it.first.dismiss() }
        shown.clear()
        then()
    }
}

/** Shows a message dialog that the block fills. */
fun DialogManager.show(block: (MessagePresenter) -> Unit) = showDialog(MessagePresenter(app).also(block))
