/*
 * A Lazy that finds a view by id in a source's container on first read and caches it.
 */
package dralalio.launcher.util

import android.view.View
import androidx.annotation.IdRes
import app.purchase.ViewSource

class ViewByIdLazy<V: View>(private val source: ViewSource<out View>, @IdRes private val viewId: Int): Lazy<V> {

    private var cachedView: V? = null

    override val value: V
        get() {
            var view = cachedView
            if (view == null) {
                // The container must hold the view by the first read; a miss leaves the cache
                // empty, so the next read searches again.
                view = source.containerView.findViewById(viewId)
                cachedView = view
            }
            return view
        }

    /**
     * False until a lookup has found a view.
     */
    override fun isInitialized(): Boolean = cachedView != null
}
