/*
 * Lets the user pick one value from a list, with optional on/off toggles under it, and reports the
 * chosen values to a listener. The Builder lambda runs once in the constructor and fills the
 * title, options, preselected values and listener. Sheet then turns each option into a radio
 * button or checkbox row. Every click goes through choose, which updates the shared selected set
 * and passes the listener a copy.
 */
package dralalio.launcher.dialog

import android.text.TextUtils
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.RadioButton
import android.widget.TextView
import androidx.annotation.StringRes
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent

/**
 * Options to pick one from, with toggles under them. Picking an option hands the listener that
 * option and the toggles that are on, and closes the dialog; switching a toggle hands the listener
 * the same set at once.
 */
class OptionDialog<T>(private val component: AppComponent, init: (Builder) -> Unit) : DialogPresenter() {

    /**
     * toggle is true only for rows added by toggleOption, which become checkboxes; choose treats
     * the non-toggle values as mutually exclusive.
     */
    private class Option<T>(val value: T, val label: CharSequence, val toggle: Boolean)

    private var title: CharSequence = ""
    private val options = mutableListOf<Option<T>>()
    /**
     * Holds plain option values and toggle values together; linkedSetOf keeps insertion order, so
     * the listener's set lists values in the order they were chosen.
     */
    private val selected = linkedSetOf<T>()
    private var listener: ((Set<T>) -> Unit)? = null

    inner class Builder {
        fun title(@StringRes titleRes: Int) {
            title = component.context.getText(titleRes)
        }

        fun option(value: T, label: CharSequence? = null, @StringRes labelRes: Int = 0) {
            options += Option(value, label ?: component.context.getText(labelRes), false)
        }

        /** Marks an option (or a toggle) as chosen; may be called for several. */
        fun selected(value: T) {
            selected += value
        }

        fun toggleOption(value: T, @StringRes titleRes: Int, @StringRes summaryRes: Int) {
            val context = component.context
            // The label is the title and summary on two lines; TextUtils.concat keeps any styling
            // spans of the resource text.
            options += Option(value, TextUtils.concat(context.getText(titleRes), "\n", context.getText(summaryRes)), true)
        }

        fun listener(block: (Set<T>) -> Unit) {
            listener = block
        }
    }

    init {
        // Runs before any sheet exists, so createSheetView always sees the finished options and
        // selection.
        init(Builder())
    }

    override fun isCancelable() = true

    override fun createPresenter(host: DialogHost): Presenter<OptionDialog<T>> = Sheet(host)

    private fun choose(option: Option<T>, on: Boolean) {
        if (!option.toggle) selected.removeAll(options.filter { !it.toggle }.map { it.value }.toSet())
        // row.isChecked is read after the click has flipped it, so for a checkbox it is the new
        // state.
        if (on) selected += option.value else selected -= option.value
        listener?.invoke(selected.toSet())
    }

    private inner class Sheet(host: DialogHost) :
        BottomSheetDialog<OptionDialog<T>>(host, this@OptionDialog, android.R.style.ThemeOverlay_Material) {

        override fun createSheetView(): ViewGroup {
            val sheet = layoutInflater().inflate(R.layout.dialog_options, getDialogContainer(), false) as ViewGroup
            sheet.findViewById<TextView>(R.id.option_title).text = title
            val list = sheet.findViewById<ViewGroup>(R.id.option_list)
            for (option in options) {
                val row: CompoundButton = if (option.toggle) CheckBox(sheet.context) else RadioButton(sheet.context)
                row.text = option.label
                row.isChecked = option.value in selected
                row.setOnClickListener {
                    choose(option, row.isChecked)
                    // Toggle rows leave the sheet open so several can be switched.
                    if (!option.toggle) dismiss()
                }
                list.addView(row)
            }
            getDialogContainer().addView(sheet)
            return sheet
        }
    }
}
