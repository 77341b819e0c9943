/*
 * Lists installed widget providers as text rows in a bottom sheet and hands the chosen one to the
 * container's home widget host; createSheetView inflates the sheet and attaches it to the dialog
 * container.
 */
package app.purchase

import android.appwidget.AppWidgetManager
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.dialog.BottomSheetDialog
import dralalio.launcher.dialog.DialogHost

/** The installed widget providers, one row each by label; picking one binds it as the home widget. */
class WidgetPickerDialog(host: DialogHost, presenter: PickerDialogFactory) :
    BottomSheetDialog<PickerDialogFactory>(host, presenter, android.R.style.ThemeOverlay_Material) {

    init {
        val context = getSheetView().context
        val container = LauncherApplication.getContainer(context)
        val rows = getSheetView().findViewById<LinearLayout>(R.id.dialog_results)
        val density = context.resources.displayMetrics.density
        // Each label is loaded once and paired with its provider. Sorting on the lowercased label
        // ignores case, so "clock" sorts before "Weather".
        val providers = AppWidgetManager.getInstance(context).installedProviders
            .map { it to it.loadLabel(context.packageManager) }.sortedBy { it.second.lowercase() }
        for ((info, label) in providers) {
            val row = TextView(context)
            row.text = label
            row.setCompoundDrawablesRelativeWithIntrinsicBounds(info.loadIcon(context, context.resources.displayMetrics.densityDpi), null, null, null)
            // Dp becomes pixels through the density: at density 2.75, the 16 dp padding is 44 px
            // and the 56 dp minimum height is 154 px.
            row.compoundDrawablePadding = (16 * density).toInt()
            row.minHeight = (56 * density).toInt()
            row.gravity = Gravity.CENTER_VERTICAL
            row.setOnClickListener {
                container.homeHost.bind(info)
                dismiss()
            }
            rows.addView(row)
        }
    }

    override fun createSheetView(): ViewGroup {
        // With attachToRoot false, inflate returns the sheet itself, laid out with the container's
        // params; the next line attaches it.
        val sheet = layoutInflater().inflate(R.layout.dialog_widget_picker, getDialogContainer(), false) as ViewGroup
        getDialogContainer().addView(sheet)
        return sheet
    }
}
