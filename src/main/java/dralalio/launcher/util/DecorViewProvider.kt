/*
 * Lets callers fetch an activity's window decor view through a plain function.
 */
package dralalio.launcher.util

import android.app.Activity
import android.view.View

class DecorViewProvider(
        private val activity: Activity
) : () -> View {

    override fun invoke(): View {
        return activity.window.decorView
    }
}
