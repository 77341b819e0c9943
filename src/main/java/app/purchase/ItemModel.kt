package app.purchase

import android.content.ComponentName
import android.os.UserHandle
import dralalio.launcher.core.AppComponent
import dralalio.launcher.savesystem.App
import iteminfo.DisplayItem
import iteminfo.ItemInfo

// Other names that the files give the item base and the model a tile shows.
typealias LauncherItem = ItemInfo
typealias AppItem = ItemInfo
typealias AppWidgetInfo = ItemInfo
typealias TileModel = DisplayItem

/** One row of the App table, with its user and the time of its last launch. */
class AppRecord(private val row: App, private val user: UserHandle, private val lastLaunch: Long) {
    fun id() = row.id
    fun packageName() = row.packageName
    fun className() = row.className
    fun user() = user
    fun flags() = row.flags
    fun lastUpdateTime() = row.lastUpdatedDate
    fun label() = row.label
    fun sortName() = row.normalizedLabel
    fun tag() = row.categories
    fun launchCount() = row.usage

    /** In seconds, so that it fits an Int. */
    fun lastLaunchTime() = (lastLaunch / 1000).toInt()
}

/** An activity in a user profile. */
class ComponentKey(private val packageName: String, private val className: String, private val user: UserHandle) {
    fun packageName() = packageName
    fun className() = className
    fun user() = user
    fun componentName() = ComponentName(packageName, className)
}

/** The app an icon is picked for: an item. */
typealias AppInfo = ItemInfo
