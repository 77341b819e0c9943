package app.purchase

import dralalio.launcher.dialog.DialogHost
import dralalio.launcher.dialog.Presenter

/** The view side of a [DialogFactory], which has nothing of its own to show. */
class FactoryDialogPresenter(host: DialogHost, factory: DialogFactory) : Presenter<DialogFactory>(host, factory)
