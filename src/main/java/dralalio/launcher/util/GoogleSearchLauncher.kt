/*
 * Starts three activities in one fixed package: its search screen by explicit component, a
 * text-assist action and the platform voice command action. Each method builds its intent, starts
 * it from the given context and handles failure the same way: a missing activity or an
 * IllegalArgumentException goes to Logger.showActivityNotFound, and any other exception goes to
 * Logger.reportException, so no error reaches the caller.
 */
package dralalio.launcher.util

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import app.purchase.Logger

object GoogleSearchLauncher {

    fun launchGoogleSearch(context: Context) {
        // An explicit component, so only this exact activity is started.
        val component: ComponentName = ComponentName("com.google.android.googlequicksearchbox", "com.google.android.googlequicksearchbox.SearchActivity")
        try {
            // NEW_TASK lets a non-Activity context start it; RESET_TASK_IF_NEEDED applies to an
            // existing task for it.
            ContextCompat.startActivity(context, Intent(Intent.ACTION_MAIN)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                    .addCategory(Intent.CATEGORY_LAUNCHER).setComponent(component), null)
        } catch (e: ActivityNotFoundException) {
            // Catches are tried in order, so these two run before the general Exception branch.
            Logger.showActivityNotFound(context)
        } catch (e: IllegalArgumentException) {
            Logger.showActivityNotFound(context)
        } catch (e: Exception) {
            // Any other failure is reported, not rethrown.
            Logger.reportException(context, e)
        }
    }

    @SuppressLint("WrongConstant")
    fun startTextAssist(context: Context) {
        try {
            // NEW_TASK with CLEAR_TASK clears any existing task before the activity starts;
            // setPackage limits the action to that package.
            context.startActivity(Intent("com.google.android.googlequicksearchbox.TEXT_ASSIST").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK).setPackage("com.google.android.googlequicksearchbox"), ActivityOptionsHelper.makeBasicOptions(context))
        } catch (e: ActivityNotFoundException) {
            Logger.showActivityNotFound(context)
        } catch (e: IllegalArgumentException) {
            Logger.showActivityNotFound(context)
        } catch (e: Exception) {
            Logger.reportException(context, e)
        }
    }

    fun startVoiceCommand(context: Context) {
        try {
            // setPackage keeps other voice command handlers from receiving this intent.
            ContextCompat.startActivity(context, Intent(Intent.ACTION_VOICE_COMMAND).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED).setPackage("com.google.android.googlequicksearchbox"), null)
        } catch (e: ActivityNotFoundException) {
            Logger.showActivityNotFound(context)
        } catch (e: IllegalArgumentException) {
            Logger.showActivityNotFound(context)
        } catch (e: Exception) {
            Logger.reportException(context, e)
        }
    }

}
