/*
 * A bottom-sheet dialog for picking one option from a list. Options is filled through its inner
 * Builder with a title, items, hints, buttons, the selected option and a listener. Sheet then
 * reads it once in its init block to build radio rows, then hint texts, then buttons. A row click
 * optionally dismisses and passes the item's option to the listener. The selected row is found by
 * comparing options with ==, so data-class options such as FontTypeOption match by value.
 */
package dralalio.launcher.text

import android.content.Context
import android.graphics.Typeface
import android.view.ViewGroup
import android.widget.Button
import android.widget.RadioButton
import android.widget.TextView
import androidx.annotation.StringRes
import dralalio.launcher.R
import dralalio.launcher.dialog.BottomSheetDialog
import dralalio.launcher.dialog.DialogHost
import dralalio.launcher.dialog.DialogPresenter

/**
 * A sheet of options to pick one from: each with a summary, a typeface and a long press of its own,
 * then hints and buttons. Picking one tells the listener, and closes the sheet if asked.
 */
class OptionDialog(private val options: Options) : DialogPresenter() {
    /**
     * Plain holder of the sheet's content. The context is used only to resolve string resources
     * for the Builder.
     */
    class Options(private val context: Context) {
        class Item(val option: Any, val title: CharSequence, val summary: String?, val typeface: Typeface?, val onLongClick: (() -> Unit)?)

        var title: CharSequence = ""
        val items = ArrayList<Item>()
        val hints = ArrayList<CharSequence>()
        val buttons = ArrayList<Pair<CharSequence, () -> Unit>>()
        /**
         * Compared with == against each item's option. FontTypeOption(2) matches another
         * FontTypeOption(2), but a FontFileOption matches only the same instance.
         */
        var selected: Any? = null
        /**
         * Defaults to closing the sheet on a pick; setOnSelectListener can turn that off.
         */
        var dismissOnSelect = true
        /**
         * While null, clicking a row only dismisses the sheet, if dismissOnSelect is set.
         */
        var listener: ((Any) -> Unit)? = null

        /**
         * Inner, so it can reach the enclosing Options' context and fields.
         */
        inner class Builder {
            fun setTitle(@StringRes title: Int) {
                this@Options.title = context.getText(title)
            }

            /**
             * Resolves the title resource and forwards it to the String overload, with no
             * long-press action.
             */
            fun addItem(option: Any, @StringRes title: Int, summary: String? = null, typeface: Typeface? = null) =
                addItem(option, context.getString(title), summary, typeface)

            fun addItem(option: Any, title: String, summary: String? = null, typeface: Typeface? = null, onLongClick: (() -> Unit)? = null) {
                items += Item(option, title, summary, typeface, onLongClick)
            }

            fun addHint(@StringRes hint: Int) {
                hints += context.getText(hint)
            }

            fun setSelected(option: Any) {
                selected = option
            }

            /**
             * Sets the listener and the dismiss choice together, so both come from the same
             * caller.
             */
            fun setOnSelectListener(dismissOnSelect: Boolean, listener: (Any) -> Unit) {
                this@Options.dismissOnSelect = dismissOnSelect
                this@Options.listener = listener
            }

            fun addButton(@StringRes text: Int, onClick: () -> Unit) {
                buttons += context.getText(text) to onClick
            }
        }
    }

    /**
     * Lets the host close the sheet without a pick.
     */
    override fun isCancelable() = true

    override fun createPresenter(host: DialogHost) = Sheet(host, this)

    class Sheet(host: DialogHost, dialog: OptionDialog) :
        BottomSheetDialog<OptionDialog>(host, dialog, android.R.style.ThemeOverlay_Material) {

        // Rows are built once here from the Options as they are now; later changes to Options do
        // not reach this sheet.
        init {
            val options = dialog.options
            val list = getSheetView().findViewById<ViewGroup>(R.id.option_list_items)
            getSheetView().findViewById<TextView>(R.id.option_list_title).text = options.title
            for (item in options.items) {
                val row = RadioButton(list.context)
                // The summary goes on a second line of the same radio text.
                row.text = if (item.summary == null) item.title else "${item.title}\n${item.summary}"
                item.typeface?.let { row.typeface = it }
                // Only rows whose option equals selected start checked; a null selected matches
                // none.
                row.isChecked = item.option == options.selected
                row.setOnClickListener {
                    // Dismisses before calling the listener, so the listener runs with the sheet
                    // already closing.
                    if (options.dismissOnSelect) dismiss()
                    options.listener?.invoke(item.option)
                }
                // The long-press handler returns true, which consumes the press so no click
                // follows it.
                item.onLongClick?.let { longClick -> row.setOnLongClickListener { longClick(); true } }
                list.addView(row)
            }
            // Hints and then buttons go after all items, in the order they were added.
            for (hint in options.hints) {
                list.addView(TextView(list.context).also { it.text = hint })
            }
            for ((text, onClick) in options.buttons) {
                list.addView(Button(list.context).also { it.text = text; it.setOnClickListener { onClick() } })
            }
        }

        override fun createSheetView(): ViewGroup {
            // Inflated with the container for layout params, attached by hand, and returned so the
            // base class can use it as the sheet view.
            val sheet = layoutInflater().inflate(R.layout.dialog_option_list, getDialogContainer(), false) as ViewGroup
            getDialogContainer().addView(sheet)
            return sheet
        }
    }
}

/** A font choice of the sheet by its type; equal types are the same choice. */
data class FontTypeOption(val type: Int)

/** An imported font file as a choice. */
class FontFileOption(val file: java.io.File)
