/*
 * Animates RecyclerView items with a slide distance read from a dimension resource and 120 ms
 * moves. It skips change animations for static rows that are updated in place.
 */
package app.purchase

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.util.BaseItemAnimator

class SlideUpItemAnimator(context: Context) :
    BaseItemAnimator(
        DimensionUtils.getDimension(context,
            R.dimen.recycler_view_slide_up_animation_distance)) {

    init {
        // Moves last 120 milliseconds, which overrides the base animator's default duration.
        setMoveDuration(120L)
    }

    /**
     * Every holder passed in must be a TileAdapter.ItemViewHolder, or the cast throws.
     * Holders reporting isReusable are reused even where the base animator would refuse.
     */
    override fun canReuseUpdatedViewHolder(viewHolder: RecyclerView.ViewHolder): Boolean =
        (viewHolder as TileAdapter.ItemViewHolder).isReusable() ||
                super.canReuseUpdatedViewHolder(viewHolder)

    override fun animateChange(
        viewHolder: RecyclerView.ViewHolder,
        newHolder: RecyclerView.ViewHolder,
        fromX: Int,
        fromY: Int,
        toX: Int,
        toY: Int,
    ): Boolean {
        // If the same static holder is rebound, the change is reported finished at once, and
        // returning false means no animation is scheduled.
        if (newHolder === viewHolder && (viewHolder is StaticViewHolder || viewHolder is StaticItemViewHolder)) {
            dispatchChangeFinished(viewHolder, true)
            return false
        }
        return super.animateChange(viewHolder, newHolder, fromX, fromY, toX, toY)
    }

    companion object
}
