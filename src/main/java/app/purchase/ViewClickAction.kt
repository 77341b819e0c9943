/*
 * A shared stateless function that forwards a view click to the holder's own click listener.
 */
package app.purchase

import android.view.View
import app.purchase.ClickableItem.ClickableHolder

object ViewClickAction : (View, ClickableHolder) -> Unit {
    override fun invoke(view: View, holder: ClickableHolder) {
        holder.getClickListener().invoke(view)
    }
}
