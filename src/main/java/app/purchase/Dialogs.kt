package app.purchase

import dralalio.launcher.R
import dralalio.launcher.dialog.ConfirmDialogPresenter
import dralalio.launcher.dialog.DialogManager

/** The purchase screen's message dialogs. */
enum class Dialogs(val titleRes: Int, val messageRes: Int) {
    PRO_OWNED(R.string.dialog_pro_owned_title, R.string.dialog_pro_owned_message),
    SERVER_ERROR(R.string.dialog_server_error_title, R.string.dialog_server_error_message)
}

/** Shows the dialog that [factory] names, with an OK button. */
fun DialogManager.show(factory: () -> Dialogs) {
    val dialog = factory()
    showDialog(ConfirmDialogPresenter(getContainer().context, true) {
        setTitleRes(dialog.titleRes)
        setMessageRes(dialog.messageRes)
        setButtonRes(android.R.string.ok)
    })
}
