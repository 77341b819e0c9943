package dralalio.launcher.util

import android.app.Activity
import android.view.View

import app.purchase.EGEWWYC190wi8cvDx0Zms
import app.purchase.YWOOhVhgfL92RGbuUopqh2fBYqplp

class DecorViewProvider(
        private val activity: Activity
) : EGEWWYC190wi8cvDx0Zms<View>(0), YWOOhVhgfL92RGbuUopqh2fBYqplp<View> {

    /**
     * Resolves the decor view from the activity's window on every call instead of caching it.
     */
    override fun fyBSMCZB3D(): View {
        return activity.window.decorView
    }
}
