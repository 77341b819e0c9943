package app.purchase

import android.view.View

/** Something that holds a view whose children are looked up by id. */
interface ViewSource<out T : View> {
    val containerView: T
}
