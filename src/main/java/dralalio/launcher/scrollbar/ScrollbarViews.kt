/*
 * Views for the app list's scrollbar. ScrollbarView wraps the list in a rubber-band layout and
 * replaces its edge glow with a no-op. ScrollbarHandle turns a drag into a share of the list and
 * jumps to that row through its ScreenHost. ScrollbarController works the other way: it listens to
 * the RecyclerView's scrolling and moves the handle by the same share. setScrollbar and
 * setScrollManager must run before enabling or dragging has any effect.
 */
package dralalio.launcher.scrollbar

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.EdgeEffect
import androidx.recyclerview.widget.RecyclerView
import app.purchase.ScreenHost
import app.purchase.ScrollbarRecyclerController
import dralalio.launcher.core.AppContainer
import dralalio.launcher.ui.RubberBandLayout

/** The list's frame: it rubber-bands the list and holds the scrollbar. */
class ScrollbarView(context: Context, attrs: AttributeSet?) : RubberBandLayout(context, attrs) {
    /**
     * Null until setScrollbar runs; until then setScrollbarEnabled does nothing.
     */
    private var scrollbar: ScrollbarController? = null

    /** The list overscrolls by rubber band, so its edges draw no glow. */
    fun createEdgeEffectFactory() = object : RecyclerView.EdgeEffectFactory() {
        // Returning false from draw paints nothing and tells the list that no further frames are
        // needed for the effect.
        override fun createEdgeEffect(view: RecyclerView, direction: Int) = object : EdgeEffect(view.context) {
            override fun draw(canvas: Canvas) = false
        }
    }

    fun setScrollbar(scrollbar: ScrollbarController) {
        this.scrollbar = scrollbar
    }

    fun setScrollbarEnabled(enabled: Boolean) {
        scrollbar?.setEnabled(enabled)
    }
}

/** The scrollbar's thumb: dragging it scrolls the list to the same share of its rows. */
class ScrollbarHandle(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private var scrollManager: ScreenHost? = null

    fun setScrollManager(scrollManager: ScreenHost) {
        this.scrollManager = scrollManager
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Before setScrollManager runs, touches are not consumed and fall through to views
        // underneath.
        val manager = scrollManager ?: return false
        // The distance the thumb can travel: the parent's height minus its own.
        val track = (parent as View).height - height
        if (event.action == MotionEvent.ACTION_MOVE && track > 0) {
            val count = manager.recyclerView?.adapter?.itemCount ?: 0
            // The thumb's centre maps to a share clamped to 0..1. For example, with the parent's
            // top at 100, a thumb 40 high and track 400, rawY 320 gives (320-100-20)/400 = 0.5, so
            // 101 rows scroll to position 50.
            val fraction = ((event.rawY - (parent as View).top - height / 2f) / track).coerceIn(0f, 1f)
            // With an empty list, count - 1 is -1 and the result is clamped to position 0.
            manager.scrollToPosition(((count - 1) * fraction).toInt().coerceAtLeast(0))
        }
        // Every event is consumed, including ACTION_DOWN, so the MOVE events of the drag keep
        // arriving here.
        return true
    }
}

/** Moves the thumb with the list's scroll position. */
class ScrollbarController(
    @Suppress("UNUSED_PARAMETER") app: AppContainer,
    private val view: ScrollbarView,
    private val handle: ScrollbarHandle,
    recyclerView: RecyclerView,
    @Suppress("UNUSED_PARAMETER") controller: ScrollbarRecyclerController
) : RecyclerView.OnScrollListener() {
    /**
     * Registered on construction, so the controller follows the list from the start.
     */
    init {
        recyclerView.addOnScrollListener(this)
    }

    fun setEnabled(enabled: Boolean) {
        handle.visibility = if (enabled) View.VISIBLE else View.GONE
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        // Range is the scrollable length: the content height minus the visible height. With a
        // range of 1000 and an offset of 250, the share is 0.25 and the thumb moves a quarter of
        // its track. Content that fits gives range 0 and keeps the thumb at the top.
        val range = recyclerView.computeVerticalScrollRange() - recyclerView.computeVerticalScrollExtent()
        val share = if (range > 0) recyclerView.computeVerticalScrollOffset().toFloat() / range else 0f
        handle.translationY = (view.height - handle.height) * share
    }
}
