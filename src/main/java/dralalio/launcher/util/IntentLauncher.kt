/*
 * Opens web links two ways: as a custom tab with slide animations and toolbar colors, or as a
 * plain ACTION_VIEW intent. openUrlFromResource resolves a string resource and hands it to
 * openUrl. openUrl takes screen bounds and start options from the optional view and falls back to
 * context-based options when none come from it. Launch failures never reach the caller: a missing
 * activity goes to Logger.showActivityNotFound and anything else is reported.
 */
package dralalio.launcher.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.annotation.StringRes
import app.purchase.AppUtils
import androidx.core.content.ContextCompat
import androidx.browser.customtabs.CustomTabsIntent
import app.purchase.Logger
import app.purchase.ViewRectHelper
import dralalio.launcher.R

object IntentLauncher {

    private fun createViewIntent(url: String): Intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))

    fun openCustomTab(context: Context, url: String) {
        // Start and exit animations use the given context's resources; toolbar colors come from
        // fixed color resources.
        val customTabsIntent = CustomTabsIntent.Builder().apply {
            setStartAnimations(context, R.anim.slide_in_bottom, R.anim.slide_out_top)
            setExitAnimations(context, R.anim.slide_in_top, R.anim.slide_out_bottom)
            setToolbarColor(ContextCompat.getColor(context, R.color.niagara_dark_blue))
            setSecondaryToolbarColor(ContextCompat.getColor(context, R.color.niagara_dark_blue_variant_dark))
            enableUrlBarHiding()
        }
                .build()
        // Flags are set on the built intent before launch, since launchUrl starts that intent.
        AppUtils.setSessionFlag(customTabsIntent.intent, false)
        AppUtils.setNewTaskFlag(customTabsIntent.intent)
        try {
            customTabsIntent.launchUrl(context, Uri.parse(url))
        } catch (e: ActivityNotFoundException) {
            Logger.showActivityNotFound(context)
        } catch (e: Exception) {
            // Here other failures go to AppUtils.reportCrash, unlike openUrl.
            AppUtils.reportCrash(e, context)
        }
    }

    /**
     * Resolves the resource before delegating, so a bad id fails here, outside openUrl's try.
     */
    fun openUrlFromResource(context: Context, @StringRes url: Int, view: View?) {
        openUrl(context, context.getString(url), view)
    }

    fun openUrl(context: Context, url: String, view: View?) {
        val intent = createViewIntent(url)
        AppUtils.setNewTaskFlag(intent)
        // A null view leaves sourceBounds empty.
        intent.sourceBounds = if (view != null) ViewRectHelper.getScreenBounds(view) else null
        // Falls back to basic options when makeViewOptions returns null, so a non-null options
        // value is always passed.
        val startActivityOptions = ActivityOptionsHelper.makeViewOptions(view)
                ?: ActivityOptionsHelper.makeBasicOptions(context)
        try {
            context.startActivity(intent, startActivityOptions)
        } catch (e: ActivityNotFoundException) {
            Logger.showActivityNotFound(context)
        } catch (e: Exception) {
            Logger.reportException(context, e)
        }
    }

}
