/*
 * Drives drag and swipe on list items through ItemTouchHelper, handing each outcome to the
 * listener. Movement flags come from each item's flag bits. A SwipeViewHolder that allows the
 * swipe direction slides only its content view and fades in its background. For other holders, a
 * small swipe toggles a checked state instead. The swiping flag links onChildDraw, onSwiped and
 * clearView, and moved reports a reorder once, when the gesture ends.
 */
package app.purchase

import android.graphics.Canvas
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import app.purchase.TileAdapter.ItemViewHolder
import app.purchase.TileAdapter.SwipeViewHolder
import dralalio.launcher.util.ViewStyler
import kotlin.math.abs

class SwipeCallback(dragDirs: Int, swipeDirs: Int, private val listener: ItemSelectionListener) :
    ItemTouchHelper.SimpleCallback(dragDirs, swipeDirs) {

    /**
     * Dividing by 1.25 lowers the fling speed needed to complete a swipe to 80% of the default.
     */
    override fun getSwipeEscapeVelocity(defaultValue: Float): Float {
        return defaultValue / 1.25f
    }

    /**
     * A long press never starts a drag, so drags begin only when one is started on the helper
     * directly.
     */
    override fun isLongPressDragEnabled(): Boolean {
        return false
    }

    private var moved = false

    override fun onMove(recyclerView: RecyclerView,
                        viewHolder: RecyclerView.ViewHolder,
                        target: RecyclerView.ViewHolder): Boolean {
        val moved = listener.onMove(viewHolder.getBindingAdapterPosition(),
            target.getBindingAdapterPosition())
        if (moved) this.moved = true
        return moved
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        if (viewHolder is SwipeViewHolder) {
            // Undoes the manual offsets that onChildDraw applied, so a recycled view does not keep
            // them.
            viewHolder.backgroundView?.alpha = 0f
            viewHolder.contentView.x = 0f
        }
        swiping = false
        if (moved) {
            listener.onClear(viewHolder)
            moved = false
        }
    }

    private var swiping = false

    override fun onChildDraw(
        c: Canvas,
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        dX: Float,
        dY: Float,
        actionState: Int,
        isCurrentlyActive: Boolean
    ) {
        when (actionState) {
            ItemTouchHelper.ACTION_STATE_DRAG ->
                super.onChildDraw(
                    c,
                    recyclerView,
                    viewHolder,
                    dX,
                    dY,
                    actionState,
                    isCurrentlyActive
                )
            ItemTouchHelper.ACTION_STATE_SWIPE -> {
                // swipe offset relative to half the item width, mirrored for right-to-left layouts
                var swipeDistance = dX / viewHolder.itemView.width / 0.5f
                if (ViewStyler.isRtl) swipeDistance *= -1f
                val swipeFraction = abs(swipeDistance)
                if (viewHolder is SwipeViewHolder &&
                            (swipeDistance < 0 && viewHolder.canSwipeLeft() ||
                            swipeDistance > 0 && viewHolder.canSwipeRight())) {
                    viewHolder.contentView.x = dX
                    viewHolder.backgroundView?.alpha = swipeFraction.coerceAtMost(1f)
                    // Skipping super leaves the item view itself in place; only the content view
                    // follows the finger.
                    return
                }
                // Frames from the settle animation after release are ignored.
                if (!isCurrentlyActive) return
                if (!swiping) {
                    // Moving past 10% (60 pixels of 600) checks the item when swiping right and
                    // unchecks it when swiping left, after mirroring for right-to-left layouts.
                    if (swipeFraction > .1) {
                        swiping = true
                        listener.setChecked((viewHolder as ItemViewHolder), swipeDistance > .1)
                    }
                } else {
                    // Going back under 10% in the same gesture ends selection mode.
                    if (swipeFraction < .1) {
                        swiping = false
                        listener.onSelected((viewHolder as ItemViewHolder))
                    }
                }
            }
        }
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        // A swipe that completes while in selection mode deselects the item instead of reporting a
        // swipe.
        if (swiping) {
            if (viewHolder is ItemViewHolder) listener.onDeselected(viewHolder)
            swiping = false
        } else if (viewHolder is ItemViewHolder) {
            listener.onSwiped(viewHolder, direction)
        }
    }

    override fun getSwipeThreshold(viewHolder: RecyclerView.ViewHolder): Float {
        // Matches the scaling in onChildDraw: a swipe completes at half the width.
        return 0.5f
    }

    override fun getMovementFlags(recyclerView: RecyclerView,
                                  viewHolder: RecyclerView.ViewHolder): Int {
        val item = if (viewHolder is ItemViewHolder)
            listener.getTouchInfo(viewHolder)
        else null
        var dragFlags = 0
        var swipeFlags = 0
        if (viewHolder is ItemViewHolder && item != null) {
            val flags = item.flags
            // Bit 2 or bit 4 allows END and bit 1 adds START, so flags 5 allow both directions.
            if (flags and 2 == 2 ||
                flags and 4 == 4
            ) {
                swipeFlags = ItemTouchHelper.END
            }
            if (flags and 1 == 1) {
                swipeFlags = swipeFlags or ItemTouchHelper.START
            }
            if (listener.isDraggable(item)) {
                dragFlags = ItemTouchHelper.UP or ItemTouchHelper.DOWN
            }
        }
        return ItemTouchHelper.Callback.makeMovementFlags(dragFlags, swipeFlags)
    }
}
