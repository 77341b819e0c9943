package dralalio.launcher.util

import android.app.Activity
import android.view.View

import kotlin.jvm.internal.Lambda
import kotlin.jvm.functions.Function0

class DecorViewProvider(
        private val activity: Activity
) : Lambda<View>(0), Function0<View> {

    /**
     * Resolves the decor view from the activity's window on every call instead of caching it.
     */
    override fun invoke(): View {
        return activity.window.decorView
    }
}
