/*
 * Shows a dialog as a bottom sheet inside the host container: the constructor inflates a dim
 * backdrop and a sheet root, adds both to the container, and attaches a BottomSheetBehavior to the
 * view from createSheetView, starting hidden. Sheet slides fade the backdrop, settle states switch
 * hardware layers, and reaching the hidden state cancels the dialog by default. After the first
 * layout, inset listeners push the sheet root below the top inset and pad the content's bottom,
 * and the top-inset callback then opens the sheet. dismiss sets a flag so later inset passes leave
 * the sheet alone.
 */
package dralalio.launcher.dialog

import android.annotation.SuppressLint
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowInsets
import util.SheetUtils
import dralalio.launcher.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetBehavior.BottomSheetCallback
import com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_COLLAPSED
import com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_EXPANDED
import com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_HIDDEN
import com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_SETTLING

abstract class BottomSheetDialog<DM : DialogPresenter>(
    host: DialogHost,
    presenter: DM,
    private val styleRes: Int
) : BaseDialog<DM>(host, presenter), ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Once set by dismiss, updateDimForSheetState returns at once, so inset callbacks during
     * dismissal cannot reopen the sheet.
     */
    private var isDismissing = false
    private val dimView: DialogDismissView
    private val sheetView: ViewGroup
    private val sheetRoot: ViewGroup
    /**
     * Cleared by the first state change other than settling; after that the callback never changes
     * layer types again.
     */
    private var layerActive: Boolean = true
    private val sheetBehavior: BottomSheetBehavior<View>

    init {
        dimView = layoutInflater().inflate(R.layout.dialog_background_dimm, host.getContainer(), false) as DialogDismissView
        sheetRoot = layoutInflater().inflate(R.layout.dialog_sheet_root, host.getContainer(), false) as ViewGroup
        host.getContainer().addView(dimView)
        host.getContainer().addView(sheetRoot)
        dimView.alpha = 0f
        sheetRoot.setOnClickListener { cancel() }
        sheetView = createSheetView()

        // BottomSheetBehavior.from throws unless sheetView's layout params are CoordinatorLayout
        // params holding a BottomSheetBehavior.
        sheetBehavior = BottomSheetBehavior.from<View>(sheetView).also {
            it.state = STATE_HIDDEN
            it.addBottomSheetCallback(object : BottomSheetCallback() {
                override fun onSlide(bottomSheet: View, slideOffset: Float) {
                    onSheetSlide(bottomSheet, slideOffset)
                    // slideOffset goes from -1 when hidden through 0 when collapsed to 1 when
                    // expanded, so -0.25 gives alpha 0.75 and any offset of 0 or more keeps full
                    // dim.
                    dimView.alpha = if (slideOffset < 0f) 1f + slideOffset else 1f
                }

                override fun onStateChanged(bottomSheet: View, newState: Int) {
                    onSheetStateChanged(bottomSheet, newState)
                    // Hardware layers are used only until the first settle animation ends
                    if (layerActive) when (newState) {
                        STATE_SETTLING -> {
                            // Both the moving sheet and the fading backdrop get layers, since both
                            // animate while settling.
                            sheetView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
                            dimView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
                        }
                        else -> {
                            sheetView.setLayerType(View.LAYER_TYPE_NONE, null)
                            dimView.setLayerType(View.LAYER_TYPE_NONE, null)
                            layerActive = false
                        }
                    }
                }
            })
        }
        sheetView.viewTreeObserver.addOnGlobalLayoutListener(this)
    }

    @SuppressLint("SwitchIntDef")
    private fun updateDimForSheetState(dimEnabled: Boolean) {
        if (isDismissing) return
        when (sheetBehavior.state) {
            // A hidden sheet is opened and a settling one retargeted, to expanded when dimming is
            // on and collapsed otherwise; collapsed, dragging and half-expanded states are left as
            // they are.
            STATE_SETTLING, STATE_HIDDEN -> sheetBehavior.state =
                if (dimEnabled) STATE_EXPANDED else STATE_COLLAPSED
            // An already expanded sheet does not move here, so no slide raises the dim and it is
            // set directly.
            STATE_EXPANDED -> dimView.alpha = 1f
        }
    }

    protected open fun getSheetContentView(): View = sheetView
    protected open fun onSheetSlide(bottomSheet: View, slideOffset: Float) {}
    protected open fun onSheetStateChanged(bottomSheet: View, newState: Int) {
        // Subclasses that override this without calling super no longer cancel when the sheet is
        // hidden.
        if (newState == STATE_HIDDEN) cancel()
    }

    protected final override fun getDialogContainer(): ViewGroup = sheetRoot
    override fun getStyleRes() = styleRes
    protected open fun isDimEnabled() = true
    override fun onDialogShown() = Unit
    fun getSheetView() = sheetView
    fun getDimView() = dimView

    override fun dismiss() {
        super.dismiss()
        isDismissing = true
        // removeViews is handed to SheetUtils.runWhenHidden together with the sheet behavior.
        SheetUtils.runWhenHidden(sheetBehavior) { removeViews() }
    }

    /**
     * Removes the two views that init added to the host container.
     */
    protected open fun removeViews() {
        host.getContainer().removeView(sheetRoot)
        host.getContainer().removeView(dimView)
    }

    final override fun onGlobalLayout() {
        // Removed first so the inset listeners are installed only once, on the first layout pass.
        sheetView.viewTreeObserver.removeOnGlobalLayoutListener(this)

        SheetUtils.applyInsetsListener(sheetRoot) { view, insets, _, cutoutRect ->
            (view.layoutParams as ViewGroup.MarginLayoutParams).let {
                // With a cutout top of 0 and a top inset of 63, the root sits 63 pixels down;
                // assigning layoutParams again makes the change take effect.
                it.topMargin = cutoutRect.top + insets.systemWindowInsetTop
                view.layoutParams = it
            }
            updateDimForSheetState(isDimEnabled())
        }

        SheetUtils.applyInsetsListener(getSheetContentView(), BottomInsetPadder::applyBottomPadding)
    }

    private object BottomInsetPadder {
        /**
         * The bottom padding is the initial padding plus the inset, so 16 and 48 give 64, and
         * repeated inset passes do not add up.
         */
        fun applyBottomPadding(
            view: View,
            insets: WindowInsets,
            initialPadding: Rect,
            cutOutRect: Rect
        ) = view.setPadding(
            view.paddingLeft,
            view.paddingTop,
            view.paddingRight,
            initialPadding.bottom + insets.systemWindowInsetBottom
        )
    }
}
