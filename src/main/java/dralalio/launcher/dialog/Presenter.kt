package dralalio.launcher.dialog

/** The view side of a dialog, showing its [DialogPresenter] in the host. */
abstract class Presenter<DM : DialogPresenter>(protected val host: DialogHost, val presenter: DM) {

    var isDismissed = false
        private set

    open fun onDialogShown() = Unit

    open fun dismiss() {
        if (isDismissed) return
        isDismissed = true
        presenter.dismissAction?.onDismiss()
    }
}
