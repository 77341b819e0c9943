/*
 * Wires a RecyclerView to the host's page list, drag callback, scrollbar and peek touch listener,
 * and switches it between a list layout and a grid layout. Construction binds the adapter and
 * ItemTouchHelper, sizes the view pool, installs the animator and edge effects, then starts in
 * list mode; detach undoes the adapter and touch helper bindings. Padding is shared state:
 * gridMode, topPadding and bottomPadding all feed updatePadding, so both setPaddingValues and
 * updateLayoutManager recompute it.
 */
package app.purchase

import android.annotation.SuppressLint
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.ItemTouchHelper
import dralalio.launcher.R
import dralalio.launcher.core.AppContainer
import dralalio.launcher.scrollbar.ScrollbarController
import dralalio.launcher.scrollbar.ScrollbarHandle
import dralalio.launcher.scrollbar.ScrollbarView
import dralalio.launcher.ui.RubberBandLayoutManager
import dralalio.launcher.util.PeekGestureListener

@SuppressLint("ClickableViewAccessibility")
class ScrollbarRecyclerController(
    private val host: AppContainer,
    private val recyclerView: RecyclerView,
    private val scrollbarView: ScrollbarView,
    handle: ScrollbarHandle,
    private val headerView: View
) {
    private val itemAnimator = SlideUpItemAnimator(host.context)
    private val touchListener = PeekGestureListener(host.context, host.decorViewProvider, scrollbarView)
    /**
     * Set only by updateLayoutManager; it decides whether updatePadding uses the header-based top
     * and the side margins.
     */
    private var gridMode = false
    private var topPadding = 0
    private var bottomPadding = 0

    val scrollbar: ScrollbarController
    private val itemTouchHelper: ItemTouchHelper

    private fun updatePadding() {
        val resources = host.context.getResources()
        val sideMargin = if (gridMode) resources.getDimensionPixelOffset(R.dimen.toolbar_box_margin_horizontal) else 0
        // In grid mode the caller's top padding is ignored and the list starts below the header's
        // bottom edge plus a medium margin; the bottom padding applies in both modes.
        val top = if (gridMode) headerView.getBottom() + resources.getDimensionPixelOffset(R.dimen.mediumMargin) else topPadding
        recyclerView.setPadding(sideMargin, top, sideMargin, bottomPadding)
    }

    init {
        handle.setScrollManager(host.scrollManager)
        // The controller passes itself in, and scrollbar must be assigned here because
        // scrollbarView.setScrollbar uses it later in init.
        scrollbar = ScrollbarController(host, scrollbarView, handle, recyclerView, this)

        recyclerView.setAdapter(host.pageListController.itemList)
        itemTouchHelper = ItemTouchHelper(host.pageListController.dragCallback)
        itemTouchHelper.attachToRecyclerView(recyclerView)

        // Recycled view limits per view type
        recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 40)
        recyclerView.getRecycledViewPool().setMaxRecycledViews(10, 40)
        recyclerView.getRecycledViewPool().setMaxRecycledViews(2, 1)
        recyclerView.getRecycledViewPool().setMaxRecycledViews(18, 1)
        recyclerView.getRecycledViewPool().setMaxRecycledViews(6, 1)
        recyclerView.getRecycledViewPool().setMaxRecycledViews(14, 1)

        recyclerView.setHasFixedSize(true)
        recyclerView.setOnTouchListener(touchListener)
        setAnimationsEnabled(true)

        recyclerView.setEdgeEffectFactory(scrollbarView.createEdgeEffectFactory())
        scrollbarView.setScrollbar(scrollbar)
        // Starts in list mode, which also enables the scrollbar and applies padding; a zero width
        // at this point would only matter for grid mode.
        updateLayoutManager(false)
    }

    /**
     * This clears the adapter and hands null to attachToRecyclerView, undoing the two bindings made in
     * init.
     */
    fun detach() {
        recyclerView.setAdapter(null)
        itemTouchHelper.attachToRecyclerView(null)
    }

    fun setDisallowIntercept(disallowIntercept: Boolean) {
        recyclerView.requestDisallowInterceptTouchEvent(disallowIntercept)
    }

    fun startDrag(holder: RecyclerView.ViewHolder) {
        try {
            itemTouchHelper.startDrag(holder)
        } catch (e: Exception) {
            // Failures are reported rather than thrown, so callers continue without the
            // drag.
            e.reportError(host.context)
        }
    }

    fun setPaddingValues(top: Int, bottom: Int) {
        topPadding = top
        bottomPadding = bottom
        updatePadding()
    }

    fun setAnimationsEnabled(animationsEnabled: Boolean) {
        // Passing null removes item animations; the same animator instance is reused when they are
        // turned back on, so endItemAnimations still reaches it.
        recyclerView.itemAnimator = if (animationsEnabled) itemAnimator else null
    }

    fun updateLayoutManager(gridMode: Boolean) {
        this.gridMode = gridMode
        val lm = if (gridMode) {
            // The column count is floored, e.g. a 1080 px width over a 250 px column width gives 4
            // columns; a list not laid out yet or narrower than a column gets one.
            val columns = (recyclerView.width / host.context.resources.getDimension(R.dimen.icon_pack_grid_column_width)).toInt().coerceAtLeast(1)
            GridLayoutManager(host.context, columns)
        } else {
            // The rubber band layout is bound to the same touch listener as the RecyclerView.
            RubberBandLayoutManager(host.context, scrollbarView).also { it.bindTouchListener(touchListener) }
        }
        recyclerView.layoutManager = lm
        // The scrollbar is shown only for the list layout.
        scrollbarView.setScrollbarEnabled(!gridMode)
        updatePadding()
    }

    fun scrollToTop() {
        recyclerView.scrollToPosition(0)
    }

    fun endItemAnimations() {
        itemAnimator.endAnimations()
    }

    companion object
}
