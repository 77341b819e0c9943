/*
 * Creates a FactoryDialogPresenter for each dialog host and passes itself to it.
 */
package app.purchase

import dralalio.launcher.dialog.DialogHost
import dralalio.launcher.dialog.DialogPresenter

class DialogFactory : DialogPresenter() {
    override fun createPresenter(host: DialogHost): FactoryDialogPresenter {
        return FactoryDialogPresenter(host, this)
    }

}
