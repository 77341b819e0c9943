package dralalio.launcher.util

import android.app.ActivityOptions
import android.content.Context
import android.os.Bundle
import android.view.View

object ActivityOptionsHelper {

    /** The started activity opens out of the view; null without a view. */
    fun makeViewOptions(view: View?): Bundle? = view?.let {
        ActivityOptions.makeClipRevealAnimation(it, 0, 0, it.width, it.height).toBundle()
    }

    fun makeBasicOptions(context: Context): Bundle? =
        ActivityOptions.makeCustomAnimation(context, android.R.anim.fade_in, android.R.anim.fade_out).toBundle()
}
