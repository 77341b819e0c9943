/*
 * Builds the confirm sheet from a ConfirmDialogPresenter. The sheet is inflated into the host's
 * container while the base class is built. init then fills each part and hides the parts the
 * presenter leaves empty. Every button runs its listener and then dismisses. Dismissing also
 * cancels the dialog's main-thread coroutine scope, so work launched on the dialog stops with it.
 */
package dralalio.launcher.dialog

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import dralalio.launcher.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

/**
 * The confirm dialog: a bottom sheet with the presenter's title, message, icons, checkbox and up to
 * three buttons, each running the listener the presenter pairs with it and then dismissing. Its
 * coroutines end when it is dismissed.
 */
class Dialog(host: DialogHost, presenter: ConfirmDialogPresenter) :
    BottomSheetDialog<ConfirmDialogPresenter>(host, presenter, android.R.style.ThemeOverlay_Material),
    CoroutineScope by MainScope() {

    val context: Context
        get() = getSheetView().context

    init {
        val sheet = getSheetView()
        sheet.findViewById<TextView>(R.id.dialog_title).text = presenter.title
        showText(R.id.dialog_message, presenter.message)
        showIcon(R.id.dialog_icon, presenter.icon)?.let { icon ->
            if (presenter.dismissible) icon.setOnClickListener { dismiss() }
        }
        showIcon(R.id.dialog_action_icon, presenter.actionIcon)
        showButton(R.id.dialog_positive, presenter.positiveText, presenter.positiveListener)
        // Text wins over the resource. Resource 0 with no text means no label, which hides the
        // negative button.
        val negativeText = presenter.negativeText
            ?: if (presenter.negativeTextRes != 0) sheet.context.getText(presenter.negativeTextRes) else null
        showButton(R.id.dialog_negative, negativeText, presenter.negativeListener)
        showButton(R.id.dialog_neutral, presenter.neutralText, presenter.neutralListener)
        // The checkbox shows only when there is a listener. It starts checked if either checked or
        // checkedDefault is true.
        sheet.findViewById<CheckBox>(R.id.dialog_checkbox).let { box ->
            val listener = presenter.checkedListener
            box.visibility = if (listener != null) View.VISIBLE else View.GONE
            box.isChecked = presenter.checked || presenter.checkedDefault
            box.setOnCheckedChangeListener { _, checked -> listener?.invoke(this, checked) }
        }
        if (presenter.contentLayout != 0) {
            val content = layoutInflater().inflate(presenter.contentLayout, sheet, false)
            // Inserting at the checkbox's index puts the custom content just above the checkbox.
            // The listener then gets the inflated view to fill it.
            sheet.addView(content, sheet.indexOfChild(sheet.findViewById(R.id.dialog_checkbox)))
            presenter.contentListener?.invoke(this, content)
        }
        // A dialog that may not be cancelled cannot be dragged away either.
        BottomSheetBehavior.from(sheet).isDraggable = presenter.isCancelable()
    }

    override fun dismiss() {
        super.dismiss()
        // Ends this dialog's coroutine scope after the base dismissal.
        cancel()
    }

    /**
     * Runs while the base class is being built, so it may use only what the base provides, not
     * this class's own fields.
     */
    override fun createSheetView(): ViewGroup {
        val sheet = layoutInflater().inflate(R.layout.dialog_confirm, getDialogContainer(), false) as ViewGroup
        getDialogContainer().addView(sheet)
        return sheet
    }

    /**
     * Returns the view only when there is text, so callers attach listeners only to shown views.
     * Null text hides the view.
     */
    private fun showText(id: Int, text: CharSequence?): TextView? =
        getSheetView().findViewById<TextView>(id).apply {
            this.text = text
            visibility = if (text != null) View.VISIBLE else View.GONE
        }.takeIf { text != null }

    private fun showIcon(id: Int, icon: Drawable?): ImageView? =
        getSheetView().findViewById<ImageView>(id).apply {
            setImageDrawable(icon)
            visibility = if (icon != null) View.VISIBLE else View.GONE
        }.takeIf { icon != null }

    private fun showButton(id: Int, text: CharSequence?, listener: ((Dialog, View) -> Unit)?) {
        // The listener runs before dismiss, so it still sees the dialog open. A button with no
        // text gets no click listener at all.
        showText(id, text)?.setOnClickListener { view ->
            listener?.invoke(this, view)
            dismiss()
        }
    }
}
