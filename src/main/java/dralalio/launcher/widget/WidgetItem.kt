/*
 * Holds the home screen's record for one hosted app widget: its id, flags, resize mode and the
 * height and width it should take. bindWidget loads persisted state, applyProviderInfo adds the
 * provider's resize limits, and updateWidgetSize turns the resize percent and height into pixel
 * layout params and a dp size report to the host view. sizeUpToDate lets size updates be skipped
 * until applyResizePercent, setStartAligned or setUniformSize clears it. persistFlags and
 * persistSize write the flags, percent and height back through the widget DAO.
 */
package dralalio.launcher.widget

import android.appwidget.AppWidgetHostView
import android.appwidget.AppWidgetProviderInfo
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import common.ColorUtils
import common.CrashReporter
import app.purchase.ItemTouchInfo
import common.LauncherItem
import app.purchase.MathUtils
import app.purchase.PackedCoordinates
import app.purchase.ShortcutFactory
import common.TintedIconDrawable
import common.WidgetSizeHelper

import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.core.AppContainer
import dralalio.launcher.scrollbar.ScrollbarStyle
import dralalio.launcher.util.SwitchCaseException

class WidgetItem(
    app: AppComponent,
    state: WidgetState
) : LauncherItem(
    app,
    ShortcutFactory(app, state.refreshTime, state.provider),
    PackedCoordinates(state.position, 1)) {

    override fun isRemovable(): Boolean = false

    /**
     * Persisted height in px, from heightDp times density; it is the floor that targetHeight is
     * raised to.
     */
    private var baseHeight = 0
    /**
     * Layout height in px: the larger of minResizeHeight and baseHeight when set through
     * minimumHeight, or the value given to setUniformSize.
     */
    private var targetHeight = 0
    /**
     * Bit set in which the low six bits (0x3f) are tested and cleared as a group, while
     * FLAG_START_ALIGNED sits just above them.
     */
    private var flags = 0
    private var targetWidth = 0
    // Updated with provider changes
    var providerMinHeight = 0
        private set
    // Set after a size update; cleared to let the next update run
    private var sizeUpToDate = false
    var columnSpan = 0
    // Widget's internal data
    var launchIntent : Intent? = null
    private var minResizeWidth = 0
    private var minResizeHeight = 0
    var resizeMode = 0
    /**
     * Share, in percent, of the usable container width that updateWidgetSize gives the widget.
     */
    private var resizePercent = 0

    fun applyResizePercent(percent: Int) {
        resizePercent = percent

        // the next size update runs
        sizeUpToDate = false
    }

    var widgetId = 0
    private val density: Float
        get() {
            return context.resources.displayMetrics.density
        }

    val sizeHelper: WidgetSizeHelper = WidgetSizeHelper(itemData, state.key)

    var minimumHeight : Int
        /**
         * Stores the provider's min resize height and recomputes targetHeight; for example, a
         * minimum of 120 with a base of 300 gives 300, while a base of 80 gives 120.
         */
        private set(value)  {
            minResizeHeight = value
            targetHeight = maxOf(minResizeHeight, baseHeight)
        }
        get() = targetHeight

    init {
        widgetId = state.widgetId
        // The id check in bindWidget passes here because widgetId was just copied from the same
        // state.
        bindWidget(state)
    }

    /** The height the home screen gives the widget, in px. */
    fun getHeight() = minimumHeight

    /** The provider's package. */
    fun getPackageName() = appPackage()

    override fun getIcon(): Drawable? {
        return TintedIconDrawable(
                context,
                context.getDrawable(R.drawable.ic_widgets_24dp),
                ColorUtils.getColor(context, R.color.white),
                ColorUtils.getColor(context, R.color.niagara_mid_blue))
    }

    /**
     * This call fails if current in-memory widget id doesn't match id in persisted state object
     */
    fun bindWidget(state: WidgetState) {
        require(state.widgetId == widgetId) {
            "Widget id doesn't match"
        }
        resizePercent = state.resizePercent
        // heightDp is stored in dp; for example, 100 dp at density 2.5 gives a baseHeight of 250
        // px.
        baseHeight = (state.heightDp * density).toInt()
        flags = state.flags
        resizeMode = state.resizeMode
        bindBase(
            state.position,
            state.title,
            state.category,
           null,
            0,
            ScrollbarStyle.createDefault(),
            0,
            0
        )
    }

    fun hasNoFlags(): Boolean {
        // True when none of the low six bits are set; FLAG_START_ALIGNED is outside this mask and
        // does not count.
        return flags and 0x3f == 0
    }

    fun clearFlags() {
        // Clears only the low six bits, keeping FLAG_START_ALIGNED and any higher bits.
        flags =flags and 0x3f.inv()
    }

    override fun open(container: AppContainer, view: View?, touchInfo: ItemTouchInfo?, bundle: Bundle?) {
        throw UnsupportedOperationException()
    }

    override fun handleDropAdd(container: AppContainer) {
        // On confirmation, drops the home widget's pending widget.
        openRemoveConfirmationDialog(R.string.dialog_remove_widget) { _, _ ->
            container.homeHost.homeWidget.setPendingWidget(null)
        }
    }

    fun applyProviderInfo(info: AppWidgetProviderInfo) {
        val resources = context.resources
        minResizeWidth = maxOf(info.minResizeWidth,
                resources.getDimensionPixelSize(R.dimen.widget_min_resize_width))

        // Clamped into the app's height range; going through the minimumHeight setter also
        // recomputes targetHeight.
        minimumHeight = MathUtils.clamp(
            info.minResizeHeight,
            resources.getDimensionPixelSize(R.dimen.widget_min_resize_height),
            resources.getDimensionPixelSize(R.dimen.widget_max_resize_height)
        )

        providerMinHeight  = info.minHeight
    }

    fun persistFlags() {
        // Saves the whole flag set under the low part of the item id.
        app.database.widgetDao().updateFlags(getItemId().low, flags)
    }

    fun updateWidgetSize(
        parentView: View,
        boundsView: AppWidgetHostView,
        immediate: Boolean
    ) {
        // Widget size is not invalid or resize is not requested
        if (sizeUpToDate && !immediate) {
            return
        }

        // Parent view has no width yet
        if (parentView.width <= 0) {
            // The problem is reported instead of thrown, and sizeUpToDate is left as it was.
            CrashReporter.report(RuntimeException("Root view width is zero. Aborting updating widget size"))
            return
        }

        // STEP 0: validation that we've got proper widget params
        if (minResizeWidth <= 0
                || minResizeHeight <= 0
                || parentView.width <= 0
                || targetHeight <= 0) throw IllegalStateException(
                "At least one widget dimension is invalid (<= 0): containerWidth=${parentView.width}, " +
                        "minResizeWidth=${minResizeWidth}, " +
                        "minResizeHeight=${minResizeHeight}, " +
                        "height=${targetHeight}")

        // STEP 1: adjust widget's margins depending on resize mode
        val containerLp = parentView.layoutParams as ViewGroup.MarginLayoutParams
        // Adds the current margins back to get the full slot width before they are replaced below.
        val containerWidth = parentView.width + containerLp.marginStart + containerLp.marginEnd
        val resources = context.resources
        // Only horizontal-resize and no-resize modes are handled; any other resizeMode value
        // throws.
        val horizontalMargins = when (resizeMode) {
            AppWidgetProviderInfo.RESIZE_HORIZONTAL -> Pair(0, 0)
            AppWidgetProviderInfo.RESIZE_NONE -> Pair(
                resources.getDimensionPixelSize(R.dimen.tile_horizontalMargin),
                resources.getDimensionPixelSize(R.dimen.tile_horizontalMargin))
            else -> throw SwitchCaseException(resizeMode)
        }

        containerLp.marginStart = horizontalMargins.first
        containerLp.marginEnd = horizontalMargins.second
        // Reassigned so that the parent lays out again with the changed margins.
        parentView.layoutParams = containerLp

        // STEP 2: calculate width from percent + margins
        val effectiveWidth = containerWidth -
                horizontalMargins.first -
                horizontalMargins.second -
                app.layout.scrollbarWidth
        // Calculate width to which widget width proportions should be preserved
        targetWidth =
                maxOf(
                        (resizePercent / 100f * effectiveWidth).toInt(),
                        minOf(effectiveWidth, minResizeWidth))

        // STEP 3: Update widget size
        val asDpWidth = (targetWidth / density).toInt()
        // Worked through: an effective width of 1060 px at 50% gives 530, but a minResizeWidth of
        // 600 lifts targetWidth to 600, which is reported as 300 dp at density 2.
        val asDpHeight = (targetHeight / density).toInt()
        // Posted to the calling thread's looper, so the host hears the size after this method
        // returns; the same dp values are passed as both the minimum and the maximum.
        Handler().post {
            boundsView.updateAppWidgetSize(null, asDpWidth, asDpHeight, asDpWidth, asDpHeight)
        }

        // STEP 4: Update container of apphost widget view
        val horizontalGravity = if (hasFlag(FLAG_START_ALIGNED)) Gravity.START else Gravity.CENTER_HORIZONTAL
        // Fixed pixel size, with the gravity choosing start or centered placement in the
        // container.
        boundsView.layoutParams = FrameLayout.LayoutParams(
            targetWidth,
            targetHeight,
            horizontalGravity)

        // Mark size as freshly updated
        sizeUpToDate = true
    }

    fun hasFlag(flag: Int): Boolean {
        return flags and flag == flag
    }

    fun clampHeight(newValue: Int): Int {
        // Keeps a requested height between the provider's min resize height and the app's maximum.
        return MathUtils.clamp(newValue, minResizeHeight, context.resources.getDimensionPixelSize(R.dimen.widget_max_resize_height))
    }

    /**
     * Unlike setStartAligned, this leaves sizeUpToDate set, so no size update is forced.
     */
    fun setFlag(flag: Int, on: Boolean) {
        flags = if (on) flags or flag else flags and flag.inv()
    }

    fun persistSize() {
        // Stored in dp and truncated; for example, 250 px at density 2.5 saves 100.
        val heightDp = (targetHeight / density).toInt()
        app.database.widgetDao().updateSize(getItemId().low, resizePercent, heightDp)
    }

    fun setStartAligned(startAligned: Boolean) {
        // allow the next size update to run
        sizeUpToDate = false
        flags = if (startAligned) (flags or FLAG_START_ALIGNED) else flags and FLAG_START_ALIGNED.inv()
    }

    fun setUniformSize(height: Int) {
        // Setting baseHeight as well keeps this height when applyProviderInfo later recomputes
        // targetHeight, unless minResizeHeight is larger.
        baseHeight = height
        targetHeight = height
        sizeUpToDate = false
    }

    companion object {
        /**
         * Flag aligns the widget to the start of its container
         */
        const val FLAG_START_ALIGNED = 1 shl 6
    }
}
