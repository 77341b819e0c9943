/*
 * Base dialog configuration: it animates in and is not cancelable by default, and createPresenter
 * builds the Presenter.
 */
package dralalio.launcher.dialog

abstract class DialogPresenter {
    var dismissAction: DismissAction? = null

    open fun shouldAnimateIn() = true
    open fun onShown() = Unit
    abstract fun createPresenter(host: DialogHost): Presenter<out DialogPresenter>
    open fun isCancelable() = false
}
