/*
 * Builds a store-page intent for a package and asks the package manager whether a package is
 * installed.
 */
package dralalio.launcher.util

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

object PackageUtils {
    /** The store page of [packageName]. */
    fun createStoreIntent(context: Context, packageName: String) =
        Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))

    /**
     * The lookup's NameNotFoundException is the only sign of an absent package, and flags 0 fetch
     * no extra details.
     */
    fun isInstalled(pm: PackageManager, packageName: String) = try {
        pm.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}
