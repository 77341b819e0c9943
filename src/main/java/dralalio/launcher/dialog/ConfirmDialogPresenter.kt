/*
 * Collects a confirmation dialog's title, text, icons, buttons, click listeners and check state
 * through a builder block, then freezes them into read-only properties. The constructor runs the
 * caller's block against a fresh inner Builder. Because the Builder is inner, it can use the
 * constructor's context to resolve string and drawable resource ids. The init block then copies
 * each collected value once. Builder setters only overwrite fields, so when two helpers write the
 * same slot, the later call wins. createPresenter hands the finished presenter to Dialog, and
 * cancellation follows the constructor flag alone.
 */
package dralalio.launcher.dialog

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View

import purchase.CheckOption

import dralalio.launcher.R

/**
 * Construction fails with IllegalStateException when the block never sets a title; every other
 * value may stay at its builder default.
 */
class ConfirmDialogPresenter(
    private val context: Context,
    val cancelable: Boolean,
    block: Builder.() -> Unit
) : DialogPresenter() {

    val title: CharSequence
    val message: CharSequence?
    val positiveListener: ((Dialog, View) -> Unit)?
    val neutralListener: ((Dialog, View) -> Unit)?
    val checkedListener: ((Dialog, Boolean) -> Unit)?
    val positiveText: CharSequence?
    var negativeText: CharSequence?
        private set
    val neutralText: CharSequence?
    val icon: Drawable?
    val actionIcon: Drawable?
    val dismissible: Boolean
    val checkedDefault: Boolean
    /**
     * Zero means setNegativeButton was never called; it is kept apart from negativeText, which
     * only setButtons fills.
     */
    val negativeTextRes: Int
    val negativeListener: ((Dialog, View) -> Unit)?
    val checked: Boolean
    /**
     * Zero unless setContentView supplied a layout.
     */
    val contentLayout: Int
    val contentListener: ((Dialog, View) -> Unit)?

    inner class Builder internal constructor() {

        internal var checked: Boolean = false
        internal var title: CharSequence? = null
        internal var positiveText: CharSequence? = null
        internal var negativeTextRes: Int = 0
        internal var icon: Drawable? = null
        internal var checkedCallback: ((Dialog) -> Unit)? = null
        internal var checkedDefault: Boolean = false
        internal var negativeListener: ((Dialog, View) -> Unit)? = null
        internal var negativeText: CharSequence? = null
        internal var checkedListener: ((Dialog, Boolean) -> Unit)? = null
        // The icon setters always overwrite this, so setIconRes(id, false) turns dismissal off
        // even though the default is true.
        internal var dismissible = true
        internal var message: CharSequence? = null
        internal var actionIcon: Drawable? = null
        internal var neutralText: CharSequence? = null
        internal var positiveListener: ((Dialog, View) -> Unit)? = null
        internal var neutralListener: ((Dialog, View) -> Unit)? = null
        internal var contentLayout: Int = 0
        internal var contentListener: ((Dialog, View) -> Unit)? = null

        /** A layout shown under the message; the listener gets it once it is shown. */
        fun setContentView(layoutId: Int, listener: ((Dialog, View) -> Unit)?) {
            contentLayout = layoutId
            contentListener = listener
        }

        // With enabled true the neutral label is button_disable, otherwise button_keep_disabled;
        // it shares the neutral slot with setCancelButton and setNeutralButton, so whichever runs
        // last is kept.
        fun setDisableButton(enabled: Boolean, listener: ((Dialog, View) -> Unit)? = null) =
            setNeutralButtonRes(if (enabled) R.string.button_disable else R.string.button_keep_disabled, listener)

        // Replaces the positive text, negative text and positive listener together; a null
        // argument clears any value set before.
        fun setButtons(
            positive: CharSequence?,
            negative: CharSequence?,
            listener: ((Dialog, View) -> Unit)?
        ) {
            positiveText = positive
            negativeText = negative
            positiveListener = listener
        }

        fun setNegativeButton(
            textId: Int,
            listener: ((Dialog, View) -> Unit)?
        ) {
            negativeTextRes = textId
            negativeListener = listener
        }

        fun setIconRes(iconId: Int, dismissible: Boolean) =
            setIconDrawable(context.getDrawable(iconId), dismissible)

        fun setIconDrawable(icon: Drawable?, dismissible: Boolean) {
            this.icon = icon
            this.dismissible = dismissible
        }

        fun setNeutralButton(
            text: CharSequence?,
            listener: ((Dialog, View) -> Unit)?
        ) {
            neutralText = text
            neutralListener = listener
        }

        fun setNeutralButtonRes(
            textId: Int,
            listener: ((Dialog, View) -> Unit)? = null
        ) = setNeutralButton(context.getText(textId), listener)

        fun setCancelButton(listener: ((Dialog, View) -> Unit)? = null) =
            setNeutralButtonRes(R.string.button_cancel, listener)

        fun setChecked(value: Boolean = true) {
            checked = value
        }

        /**
         * The enable or checkbox branch fills positiveText, negativeText and positiveListener,
         * while setDisableButton fills neutralText and neutralListener, so both survive. The
         * listener gets true only through the enable button when negative is false, and false only
         * through the disable button when negative is true.
         */
        fun setCheckable(
            state: CheckOption,
            negative: Boolean,
            listener: ((Dialog, Boolean) -> Unit)?
        ) {
            if (state.settings.isCheckable)
                // Example: with negative false the positive label is button_enable and its click
                // reports true; with negative true it is button_keep_enabled and its click reports
                // nothing.
                setEnableButton(negative) { dialog, v ->
                    if (!negative && state.settings.isCheckable) {
                        listener?.invoke(dialog, true)
                    }
                }
            else
                setCheckbox(state)
            // Runs after the positive branch so both slots end up filled; it also replaces any
            // neutral button set earlier in the block.
            setDisableButton(negative) { dialog, v ->
                if (negative) {
                    listener?.invoke(dialog, false)
                }
            }
        }

        // negative defaults to false here, so setCheckable's call gets toResult(false); the
        // positive click is routed to the result's onClick.
        fun setCheckbox(state: CheckOption, negative: Boolean = false) = state.toResult(negative).run {
            setButtons(positiveText, negativeText) { _, v -> onClick(v) }
        }

        fun setTitleRes(textId: Int) =
            setTitle(context.getText(textId))

        fun setTitle(
            title: CharSequence
        ) {
            this.title = title
        }

        fun setMessageRes(textId: Int, valueDefault: Boolean = false) =
            setMessage(context.getText(textId), valueDefault)

        fun setMessage(
            message: CharSequence,
            valueDefault: Boolean = false
        ) {
            this.message = message
            // Each call resets checkedDefault, to false unless valueDefault is given, so a checked
            // default must go with the last message set.
            checkedDefault = valueDefault
        }

        fun setActionIconRes(iconId: Int) =
            setActionIcon(context.getDrawable(iconId))

        fun setActionIcon(drawable: Drawable?) {
            this.actionIcon = drawable
        }

        fun setCheckedListener(listener: ((Dialog, Boolean) -> Unit)?) {
            this.checkedListener = listener
        }

        fun setButtonRes(
            positiveTextId: Int,
            negativeTextId: Int = 0,
            listener: ((Dialog, View) -> Unit)? = null
        ) = setButtons(
            positive = context.getText(positiveTextId),
            negative = if (negativeTextId != 0) context.getText(negativeTextId) else null,
            listener = listener
        )

        // enabled true yields button_keep_enabled and false yields button_enable; no negative id
        // is passed, so an earlier negative label is cleared to null.
        fun setEnableButton(enabled: Boolean, listener: ((Dialog, View) -> Unit)?) =
            setButtonRes(if (enabled) R.string.button_keep_enabled else R.string.button_enable, listener = listener)

    }

    /**
     * The block runs to completion before any property is assigned, so only the builder's final
     * state is copied.
     */
    init {
        val builder = Builder()
        builder.block()
        title = builder.title ?: error("Title cannot be null")
        message = builder.message
        positiveListener = builder.positiveListener
        neutralListener = builder.neutralListener
        checkedListener = builder.checkedListener
        positiveText = builder.positiveText
        negativeText = builder.negativeText
        neutralText = builder.neutralText
        icon = builder.icon
        actionIcon = builder.actionIcon
        dismissible = builder.dismissible
        checkedDefault = builder.checkedDefault
        negativeTextRes = builder.negativeTextRes
        negativeListener = builder.negativeListener
        checked = builder.checked
        contentLayout = builder.contentLayout
        contentListener = builder.contentListener
    }

    override fun createPresenter(host: DialogHost) =
        Dialog(host, this)

    /**
     * Returns only the constructor flag; the dismissible value from the icon setters is separate
     * and does not affect it.
     */
    override fun isCancelable() = cancelable

}
