/*
 * Dialog presenter that carries a list of icon options and a title, and builds an
 * IconPickerPresenter for them.
 */
package dralalio.launcher.icon

import app.purchase.AppInfo
import dralalio.launcher.R
import dralalio.launcher.dialog.DialogHost
import dralalio.launcher.dialog.DialogPresenter
import dralalio.launcher.dialog.Presenter

class IconPickerOption(
    val options: List<IconOption>, val title: String,
    val app: AppInfo?
) : DialogPresenter() {
    override fun createPresenter(host: DialogHost): Presenter<out DialogPresenter> {
        return IconPickerPresenter(
            host, this,
            when (app) {
                null -> R.string.pref_icon_pack
                else -> R.string.app_options_edit_icon
            }
        )
    }
}
