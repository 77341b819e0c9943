/*
 * Holds the pixel geometry of a favorites screen: toolbar height, panel size, top padding, and the
 * positions of widgets and toasts. All of it is derived from the window height, the stored window
 * insets and dimension resources. Insets stored by applyWindowInsets feed innerHeight, which
 * onHeightChanged reads when it recomputes toolbarHeight, panelSize, bottomPadding and topPadding
 * and then notifies every registered listener. Most getters read these fields and the insets on
 * each access, so their results follow the latest calls. The user's top padding is persisted as a
 * fraction of topPaddingLimit, so it rescales when the height changes.
 */
package app.purchase

import android.appwidget.AppWidgetProviderInfo
import android.content.Context
import android.content.SharedPreferences
import android.content.res.TypedArray
import android.graphics.Point
import android.view.WindowInsets
import dralalio.launcher.R
import dralalio.launcher.util.DeviceFlags

class FavoritesLayout(private val context: Context, private val preferences: SharedPreferences) {

    /**
     * Called on every onHeightChanged, and also at registration when addListener is asked to.
     */
    interface LayoutListener {
        fun onLayoutChanged(layout: FavoritesLayout)
    }

    companion object {
        fun getDensity(context: Context): Float {
            return context.resources.displayMetrics.density
        }

        fun getScaledDensity(context: Context): Float {
            return context.resources.displayMetrics.scaledDensity
        }
    }

    private val listeners: ArrayList<LayoutListener> = ArrayList()

    val density: Float = getDensity(context)

    init {
        getScaledDensity(context)
    }

    val toolbarMarginVertical: Int = context.resources.getDimensionPixelSize(R.dimen.toolbar_box_margin_vertical)

    var toolbarHeight: Int = 0
        private set

    var panelSize: Int = 0
        private set
    private var bottomPadding: Int = 0

    var height: Int = 0
        private set

    private var windowInsets: WindowInsets? = null

    var topPadding: Int = 0
    var extraOffset: Int = 0

    /**
     * The list area height clamped to between 80 and 500 dp; at density 2, a listHeight of 1200 px
     * gives 1000 px.
     */
    val cellSize: Int
        get() {
            return MathUtils.clamp(listHeight, (80 * density).toInt(), (500 * density).toInt())
        }

    /**
     * Window height minus the top and bottom system insets; both insets count as 0 until insets
     * are applied.
     */
    val innerHeight: Int
        get() = height - getSystemInsetTop() - getSystemInsetBottom()

    /**
     * Resolved from the theme on every read, with the TypedArray recycled before returning; it is
     * 0 when the attribute has no value.
     */
    private val actionBarSize: Int
        get() {
            val ta: TypedArray = context.theme.obtainStyledAttributes(intArrayOf(android.R.attr.actionBarSize))
            val size: Int = ta.getDimension(0, 0f).toInt()
            ta.recycle()
            return size
        }

    /**
     * Ten percent larger than panelSize and truncated; 300 gives 330.
     */
    val panelSizeWithMargin: Int
        get() = (panelSize * 1.1f).toInt()

    /**
     * Half of (innerHeight minus 500 dp plus 20% of innerHeight), passed through
     * PixelUtils.toPixels and never below toolbarHeight. At density 2 with innerHeight 2000, that
     * is (2000 - 1000 + 400) / 2 = 700 before conversion.
     */
    private val computedPanelSize: Int
        get() = MathUtils.max(PixelUtils.toPixels((innerHeight - 500 * density + innerHeight * 0.2f) / 2.0f), toolbarHeight)

    val computedToolbarHeight: Int
        get() = actionBarSize + context.resources.getDimension(R.dimen.toolbar_padding_size).toInt()

    /**
     * Space below the toolbar inside the insets; it can be negative before onHeightChanged has set
     * height.
     */
    private val listHeight: Int
        get() = innerHeight - toolbarHeight

    val content: Int
        get() = toolbarHeight + getSystemInsetTop()

    val widgetPadding: Int
        get() = 2 * context.resources.getDimensionPixelSize(R.dimen.widget_padding)

    /**
     * panelSize bounded by the min and max top padding dimensions; it is the 100% reference for
     * the saved padding fraction.
     */
    val topPaddingLimit: Int
        get() = MathUtils.clamp(panelSize, context.resources.getDimensionPixelSize(R.dimen.favorites_top_padding_min), context.resources.getDimensionPixelSize(R.dimen.favorites_top_padding_max))

    // Stores the insets and returns true only when they differ from the current ones.
    fun applyWindowInsets(windowInsets: WindowInsets): Boolean {
        // With useInsetsEquality the whole insets objects are compared; otherwise only the top and
        // bottom system insets, so a change in side insets alone returns false. On the first call
        // the stored insets are null, so the new ones are always kept.
        if (DeviceFlags.useInsetsEquality) {
            if (windowInsets == this.windowInsets) {
                return false
            }
        } else if (windowInsets.getSystemWindowInsetTop() == this.windowInsets?.getSystemWindowInsetTop() && windowInsets.getSystemWindowInsetBottom() == this.windowInsets?.getSystemWindowInsetBottom()) {
            return false
        }
        this.windowInsets = windowInsets
        return true
    }

    fun getSystemInsetTop(): Int {
        return this.windowInsets?.getSystemWindowInsetTop() ?: 0
    }

    fun saveTopPadding() {
        // Saved as a fraction so onHeightChanged can rescale it against a new limit; 120 px of a
        // 300 px limit stores 0.4.
        val normalizedValue = topPadding / topPaddingLimit.toFloat()
        val editor = preferences.edit()
        editor.putFloat("dralalio.launcher.key.FAVORITES_TOP_PADDING_PERCENTAGE", normalizedValue)
        editor.apply()
    }

    fun scaleWidgetSize(providerInfo: AppWidgetProviderInfo): Point {
        // The provider's minimum width and height are multiplied by density and truncated.
        val width = (providerInfo.minWidth * density).toInt()
        val height = (density * providerInfo.minHeight).toInt()
        return Point(width, height)
    }

    fun addListener(listener: LayoutListener, isInitialAttach: Boolean) {
        listeners.add(listener)

        // Lets a new listener get the current layout at once instead of waiting for the next
        // height change. Adding the same listener twice makes it get notified twice.
        if (isInitialAttach) {
            listener.onLayoutChanged(this)
        }
    }

    fun resolveWidgetHeight(height: Int): Int {
        // Heights above one virtual cell are raised to at least two cells, and smaller ones to at
        // least widget_min_initial_height. With a 100 px cell, 150 becomes 200 and 250 stays 250.
        val virtualCellHeight: Int = context.resources.getDimensionPixelSize(R.dimen.widget_virtual_cell_height)
        return if (height > virtualCellHeight) {
            MathUtils.max(height, virtualCellHeight * 2)
        } else {
            MathUtils.max(height, context.resources.getDimensionPixelSize(R.dimen.widget_min_initial_height))
        }
    }

    fun getGestureInsetBottom(): Int {
        var inset = 0
        // Returns 0 unless gesture insets are supported and insets have been applied.
        if (DeviceFlags.supportsGestureInsets) {
            windowInsets?.let { insets ->
                insets.getSystemGestureInsets()?.let { systemGestureInsets ->
                    inset = systemGestureInsets.bottom
                }
            }
        }
        return inset
    }

    fun getGestureInsetTop(): Int {
        var inset = 0
        if (DeviceFlags.supportsGestureInsets) {
            windowInsets?.let { insets ->
                insets.getSystemGestureInsets()?.let { systemGestureInsets ->
                    inset = systemGestureInsets.top
                }
            }
        }
        return inset
    }

    fun getSystemInsetBottom(): Int {
        return this.windowInsets?.getSystemWindowInsetBottom() ?: 0
    }

    /**
     * Bottom edge of the usable area above the bottom system inset; computeWidgetY uses it as the
     * lower limit for widgets.
     */
    fun getSystemHeight(): Int {
        return height - getSystemInsetBottom()
    }

    /**
     * Returns whichever bottom inset reaches higher, so content clears both the gesture area and
     * the system bar.
     */
    fun getMaxBottomInset(): Int {
        val gestureInset: Int = getGestureInsetBottom()
        val inset: Int = getSystemInsetBottom()
        return if (gestureInset > inset) gestureInset else inset
    }

    fun computeHiddenOffset(offset: Int): Int {
        val limit: Int = MathUtils.max(innerHeight - toolbarHeight, 0)
        // The scrollbar section size times offset is clamped to between half the list height and
        // the full list height. With a limit of 1000, a 40 px section and offset 5, 200 is raised
        // to 500.
        return MathUtils.clamp((context.resources.getDimension(R.dimen.scrollbar_section_size) * offset).toInt(), (limit / 2.0f).toInt(), limit)
    }

    fun computeToast(offset: Int, maxBottom: Int, height: Int): Int {
        // Midpoint between panelSizeWithMargin and the lowest top that keeps the toast above
        // bottomPadding, but never above offset. With 330, a height of 2000, padding 100 and a
        // toast of 200, this gives (330 + 1700) / 2 = 1015.
        var y: Int = MathUtils.max((panelSizeWithMargin + (this.height - bottomPadding - height)) / 2, offset)

        // A toast that would pass maxBottom is moved up to end there, but offset wins if both
        // limits cannot hold.
        if (y + height > maxBottom) {
            y = MathUtils.max(offset, maxBottom - height)
        }

        return y
    }

    fun computeWidgetY(gravity: Int, widgetHeight: Int): Int {
        val content: Int = getSystemInsetTop() + toolbarHeight
        val height: Int = getSystemHeight()
        val min: Int = MathUtils.max(getSystemInsetTop() + panelSize, content)
        // Centres the widget on the gravity coordinate.
        var y: Int = gravity - (widgetHeight / 2.0f).toInt()

        // A widget placed too high moves down to min, but not below gravity and never above
        // content.
        if (y < min) {
            y = MathUtils.max(MathUtils.min(min, gravity), content)
        }

        // A widget running past the system height is pushed up to end there, still not above
        // content.
        return if (y + widgetHeight > height) MathUtils.max(height - widgetHeight, content) else y
    }

    fun clampTopPadding(value: Int): Int {
        // The ceiling is the smaller of the custom max dimension and the space between the insets.
        // The floor is the custom min dimension, capped at that ceiling so the floor never exceeds
        // it.
        val max: Int = MathUtils.min(context.resources.getDimensionPixelSize(R.dimen.favorites_custom_top_padding_max), height - getMaxBottomInset() - getSystemInsetTop())
        return MathUtils.clamp(value, MathUtils.min(context.resources.getDimensionPixelSize(R.dimen.favorites_custom_top_padding_min), max), max)
    }

    /**
     * Order matters: height feeds innerHeight, and toolbarHeight feeds computedPanelSize.
     */
    fun onHeightChanged(height: Int) {
        this.height = height
        toolbarHeight = computedToolbarHeight
        panelSize = computedPanelSize
        bottomPadding = context.resources.getDimensionPixelSize(R.dimen.bottom_padding)

        // A default of 1.0 starts the padding at the full topPaddingLimit before clamping.
        val normalizedValue = preferences.getFloat("dralalio.launcher.key.FAVORITES_TOP_PADDING_PERCENTAGE", 1.0f)
        topPadding = clampTopPadding(PixelUtils.toPixels(topPaddingLimit * normalizedValue))

        // Iterating over a copy lets listeners add or remove listeners during notification without
        // a ConcurrentModificationException.
        for (listener: LayoutListener in ArrayList(listeners)) {
            listener.onLayoutChanged(this)
        }
    }

    /**
     * ArrayList.remove drops only the first occurrence of a listener that was added twice.
     */
    fun removeListener(listener: LayoutListener) {
        listeners.remove(listener)
    }

}
