package dralalio.launcher.dialog

import androidx.annotation.StringRes
import dralalio.launcher.core.Launcher

/**
 * A question with two answers on the confirm dialog: the first answer gives true, the second
 * false, and dismissing it without an answer gives [dismissed].
 */
class CallbackDialog<T : Boolean?>(
    private val launcher: Launcher,
    @StringRes private val titleRes: Int,
    @StringRes private val first: Int,
    @StringRes private val second: Int,
    private val dismissed: T,
    private val callback: (T) -> Unit
) : DialogPresenter() {

    override fun isCancelable() = true

    @Suppress("UNCHECKED_CAST")
    override fun createPresenter(host: DialogHost): Dialog {
        var answer: T = dismissed
        val question = ConfirmDialogPresenter(launcher.context, true) {
            setTitleRes(titleRes)
            setButtonRes(first) { _, _ -> answer = true as T }
            setNegativeButton(second) { _, _ -> answer = false as T }
        }
        question.dismissAction = DismissAction { callback(answer) }
        return Dialog(host, question)
    }
}
