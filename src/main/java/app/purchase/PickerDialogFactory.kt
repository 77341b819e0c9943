/*
 * A cancelable dialog presenter that creates a WidgetPickerDialog tied to the given host and to
 * itself.
 */
package app.purchase

import dralalio.launcher.dialog.DialogHost
import dralalio.launcher.dialog.DialogPresenter

class PickerDialogFactory : DialogPresenter() {
    override fun isCancelable(): Boolean {
        return true
    }

    override fun createPresenter(host: DialogHost): WidgetPickerDialog {
        return WidgetPickerDialog(host, this)
    }
}
