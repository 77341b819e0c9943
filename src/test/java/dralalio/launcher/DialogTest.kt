/*
 * Tests ConfirmDialogPresenter as the dialog manager shows it: a bottom sheet and a dim view added
 * into the activity's content. show builds a presenter from a builder block, shows it and idles
 * for two seconds so that animations settle. Listeners append to calls, so each test can assert
 * which ones ran and in what order. The tests cover the parts shown, the listener each button
 * runs, cancelling by a tap outside or a drag down, and the builder's rules.
 */
package dralalio.launcher

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.dialog.ConfirmDialogPresenter
import dralalio.launcher.dialog.Dialog
import dralalio.launcher.ui.HomeActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import purchase.CheckOption

@RunWith(RobolectricTestRunner::class)
class DialogTest {

    /**
     * JUnit creates a new instance for each test, so each test gets its own activity.
     */
    private val activity by lazy { Robolectric.buildActivity(HomeActivity::class.java).setup().get() }
    private val content by lazy { activity.findViewById<ViewGroup>(android.R.id.content) }
    /**
     * Records listener calls in the order they happen. Tests clear it before each check.
     */
    private val calls = mutableListOf<String>()

    private fun show(cancelable: Boolean, block: ConfirmDialogPresenter.Builder.() -> Unit): Dialog {
        val dialog = LauncherApplication.getContainer(activity).dialogManager()
            .showDialog(ConfirmDialogPresenter(activity, cancelable, block)) as Dialog
        idle()
        return dialog
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    private fun Dialog.text(id: Int) = getSheetView().findViewById<TextView>(id).text.toString()

    private fun Dialog.click(id: Int) = getSheetView().findViewById<View>(id).performClick()

    /**
     * The option's own action appends "option", and its checkable setting is taken from the
     * argument.
     */
    private fun option(checkable: Boolean) = CheckOption(CheckOption.Settings(checkable), "Turn on", null) { calls += "option" }

    /**
     * Returns a new block on each call. The block sets every part, and the positive button takes
     * its "Turn on" text from the option.
     */
    private fun full(): ConfirmDialogPresenter.Builder.() -> Unit = {
        setTitle("Title")
        setMessage("Message")
        setIconDrawable(ColorDrawable(Color.RED), false)
        setCheckbox(option(false))
        setNegativeButton(R.string.button_cancel) { _, _ -> calls += "negative" }
        setNeutralButtonRes(R.string.button_disable) { _, _ -> calls += "neutral" }
        setCheckedListener { _, checked -> calls += "checked $checked" }
    }

    @Test
    fun confirmDialogShowsItsPartsAndRunsEachButtonsListener() {
        val dialog = show(true, full())
        assertEquals("Title", dialog.text(R.id.dialog_title))
        assertEquals("Message", dialog.text(R.id.dialog_message))
        assertEquals("Turn on", dialog.text(R.id.dialog_positive))
        assertEquals("Cancel", dialog.text(R.id.dialog_negative))
        assertEquals("Disable", dialog.text(R.id.dialog_neutral))
        assertEquals(View.VISIBLE, dialog.getSheetView().findViewById<View>(R.id.dialog_icon).visibility)
        assertEquals(View.GONE, dialog.getSheetView().findViewById<View>(R.id.dialog_action_icon).visibility)
        // Tapping the checkbox reports through the checked listener alone. No button listener
        // runs.
        dialog.getSheetView().findViewById<CheckBox>(R.id.dialog_checkbox).performClick()
        assertEquals(listOf("checked true"), calls)

        // Each button is tapped on a fresh dialog. Only that button's listener must run, the
        // positive one running the option's action, and the dialog must then be dismissed.
        for ((button, listener) in listOf(R.id.dialog_positive to "option", R.id.dialog_negative to "negative", R.id.dialog_neutral to "neutral")) {
            calls.clear()
            val shown = show(true, full())
            shown.click(button)
            assertEquals(listOf(listener), calls)
            assertTrue(shown.isDismissed)
        }
    }

    @Test
    fun cancelableDecidesWhetherATapOutsideCancels() {
        val fixed = show(false) { setTitle("Fixed") }
        (fixed.getSheetView().parent as View).performClick()
        assertFalse(fixed.isDismissed)

        val dialog = show(true) { setTitle("Free") }
        (dialog.getSheetView().parent as View).performClick()
        assertTrue(dialog.isDismissed)
        // Idling lets the dismissed dialog remove its views before the count is checked.
        idle()
        assertEquals(3, content.childCount) // the home layout and the fixed dialog's dim and sheet

        // The presenter requires a title and throws as soon as it is built without one.
        val e = assertThrows(IllegalStateException::class.java) { ConfirmDialogPresenter(activity, true) { setMessage("No title") } }
        assertEquals("Title cannot be null", e.message)
    }

    @Test
    fun bottomSheetSlidesUpOverTheDimAndGoesWhenDraggedDown() {
        val viewsBefore = content.childCount
        val dialog = show(true) { setTitle("Sheet") }
        val behavior = BottomSheetBehavior.from(dialog.getSheetView())
        // Once shown, the sheet is expanded, the dim is fully opaque, and exactly two views have
        // been added.
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, behavior.state)
        assertEquals(1f, dialog.getDimView().alpha)
        assertEquals(viewsBefore + 2, content.childCount)

        // Hiding the sheet dismisses the dialog and removes both views again.
        behavior.state = BottomSheetBehavior.STATE_HIDDEN
        idle()
        assertTrue(dialog.isDismissed)
        assertEquals(viewsBefore, content.childCount)
    }

    @Test
    fun builderRules() {
        val p = ConfirmDialogPresenter(activity, true) {
            setTitle("t")
            setMessage("m", valueDefault = true)
            setMessage("m2")
            setNegativeButton(R.string.button_cancel, null)
            setButtonRes(R.string.button_enable)
        }
        // The second setMessage call, made without valueDefault, leaves checkedDefault false.
        assertFalse(p.checkedDefault)
        // A negative button set from a resource keeps the resource id and leaves negativeText
        // null, while setButtonRes turns the positive text into the resolved string.
        assertEquals(R.string.button_cancel, p.negativeTextRes)
        assertEquals(null, p.negativeText)
        assertEquals("Enable", p.positiveText.toString())

        // The enable button reports true only when not negative, the disable button false only when negative.
        for ((checkable, negative) in listOf(true to false, true to true, false to false)) {
            calls.clear()
            val block: ConfirmDialogPresenter.Builder.() -> Unit = {
                setTitle("t")
                setCheckable(option(checkable), negative) { _, checked -> calls += "listener $checked" }
            }
            // Both buttons are tapped, each on its own dialog, yet one entry is expected: the
            // other button records nothing. A checkable option's own action never runs.
            show(true, block).click(R.id.dialog_positive)
            show(true, block).click(R.id.dialog_neutral)
            val expected = when {
                !checkable -> listOf("option")
                negative -> listOf("listener false")
                else -> listOf("listener true")
            }
            assertEquals("checkable=$checkable negative=$negative", expected, calls)
        }
    }
}
