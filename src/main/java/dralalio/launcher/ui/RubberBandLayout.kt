package dralalio.launcher.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/** A frame whose content follows an overscroll pull down by an offset. */
open class RubberBandLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private var offset = 0f

    fun getOffset() = offset

    fun setOffset(offset: Float) {
        this.offset = offset
        getChildAt(0)?.translationY = offset
    }
}

/**
 * The list's layout: a drag down past the top pulls the list by half the finger's way, and the
 * listener hears that the pull is active; when the list comes to rest it is reset.
 */
class RubberBandLayoutManager(context: Context, private val layout: RubberBandLayout) : LinearLayoutManager(context) {
    interface Listener {
        fun onActiveChanged(active: Boolean)

        fun onReset()
    }

    private var listener: Listener? = null
    private var dragging = false

    fun bindTouchListener(listener: Listener) {
        this.listener = listener
    }

    override fun onScrollStateChanged(state: Int) {
        dragging = state == RecyclerView.SCROLL_STATE_DRAGGING
        if (state == RecyclerView.SCROLL_STATE_IDLE) listener?.onReset()
    }

    override fun scrollVerticallyBy(dy: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State): Int {
        val scrolled = super.scrollVerticallyBy(dy, recycler, state)
        val overscroll = dy - scrolled
        if (dragging && overscroll < 0) {
            layout.setOffset(layout.getOffset() - overscroll / 2f)
            listener?.onActiveChanged(true)
        }
        return scrolled
    }
}
