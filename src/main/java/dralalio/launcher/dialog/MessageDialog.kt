/*
 * Shows a message sheet that can also search for places. MessagePresenter holds the message and,
 * once setLocationSearch is called, the lookup and pick callbacks. MessageDialog reads these once
 * in init. Pressing the keyboard's search action runs the lookup on the IO dispatcher. Each
 * address found becomes a row; tapping it hands the address to onPicked and dismisses.
 */
package dralalio.launcher.dialog

import android.app.Activity
import android.location.Address
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import common.displayName
import dralalio.launcher.R
import dralalio.launcher.core.AppContainer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A message on a bottom sheet; for a place search, a query field whose results can be picked.
 * DialogManager.show fills it.
 */
class MessagePresenter(val app: AppContainer) : DialogPresenter() {
    var message: CharSequence? = null
        private set
    internal var search: ((String) -> List<Address>?)? = null
    internal var onPicked: ((Address) -> Unit)? = null

    fun setMessage(text: CharSequence) {
        message = text
    }

    fun setMessage(@StringRes res: Int) = setMessage(app.context.getText(res))

    /** A null search result means the lookup failed, an empty one that nothing matched. */
    fun setLocationSearch(activity: Activity, search: (String) -> List<Address>?, onPicked: (Address) -> Unit) {
        // A non-null search is what makes the dialog show its query field.
        this.search = search
        this.onPicked = onPicked
    }

    override fun isCancelable() = true

    override fun createPresenter(host: DialogHost) = MessageDialog(host, this)
}

class MessageDialog(host: DialogHost, presenter: MessagePresenter) :
    BottomSheetDialog<MessagePresenter>(host, presenter, android.R.style.ThemeOverlay_Material) {

    /**
     * These initializers run after the base class has created the sheet, so the views can be found
     * here.
     */
    private val query = getSheetView().findViewById<EditText>(R.id.dialog_search)
    private val results = getSheetView().findViewById<LinearLayout>(R.id.dialog_results)

    init {
        showMessage(presenter.message)
        val search = presenter.search
        query.visibility = if (search != null) View.VISIBLE else View.GONE
        // Only the search action starts a lookup. Other actions return false, so the field handles
        // them as usual.
        query.setOnEditorActionListener { _, actionId, _ ->
            if (actionId != EditorInfo.IME_ACTION_SEARCH || search == null) return@setOnEditorActionListener false
            val text = query.text.toString()
            // This runs in the container's scope, not the dialog's, so a lookup can finish after
            // dismissal; showResults checks isDismissed for that case.
            presenter.app.launch {
                // Geocoding blocks, so it runs off the main thread.
                showResults(withContext(Dispatchers.IO) { search(text) })
            }
            true
        }
    }

    override fun createSheetView(): ViewGroup {
        val sheet = layoutInflater().inflate(R.layout.dialog_message, getDialogContainer(), false) as ViewGroup
        getDialogContainer().addView(sheet)
        return sheet
    }

    private fun showMessage(text: CharSequence?) = getSheetView().findViewById<TextView>(R.id.dialog_message).let {
        it.text = text
        it.visibility = if (text != null) View.VISIBLE else View.GONE
    }

    /**
     * Null shows the failure message, an empty list shows the no-match message, and a non-empty
     * list hides the message. Old rows are cleared first, so a new search replaces the last one.
     */
    private fun showResults(addresses: List<Address>?) {
        if (isDismissed) return
        results.removeAllViews()
        showMessage(when {
            addresses == null -> results.context.getText(R.string.location_search_failed)
            addresses.isEmpty() -> results.context.getText(R.string.location_search_none)
            else -> null
        })
        for (address in addresses.orEmpty()) {
            val row = TextView(results.context)
            row.text = address.displayName()
            // Turns a 48 dp minimum touch height into pixels. For example, density 2.0 gives 96
            // px.
            row.minHeight = (48 * row.resources.displayMetrics.density).toInt()
            row.gravity = Gravity.CENTER_VERTICAL
            row.setOnClickListener {
                presenter.onPicked?.invoke(address)
                dismiss()
            }
            results.addView(row)
        }
    }
}
