package app.purchase

import android.content.Context
import android.util.Log
import android.widget.Toast
import dralalio.launcher.R

object Logger {

    fun showActivityNotFound(context: Context) {
        Toast.makeText(context, R.string.error_activity_not_found, Toast.LENGTH_SHORT).show()
    }

    fun reportException(context: Context, e: Exception) {
        Log.e("Launcher", "Error in ${context.packageName}", e)
    }
}
