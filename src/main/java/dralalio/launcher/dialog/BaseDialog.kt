package dralalio.launcher.dialog

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.ViewGroup

abstract class BaseDialog<DM : DialogPresenter>(host: DialogHost, presenter: DM) : Presenter<DM>(host, presenter) {

    fun layoutInflater(): LayoutInflater =
        LayoutInflater.from(ContextThemeWrapper(host.getContainer().context, getStyleRes()))

    /** A tap outside or a drag away: dismisses a cancelable dialog that is still shown. */
    fun cancel() {
        if (!isDismissed && presenter.isCancelable()) dismiss()
    }

    /** Called while the base class is being built: the subclass's own fields are not set yet. */
    protected abstract fun createSheetView(): ViewGroup
    protected abstract fun getDialogContainer(): ViewGroup
    abstract fun getStyleRes(): Int
}
