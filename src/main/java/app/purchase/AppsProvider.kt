package app.purchase

import android.content.pm.ApplicationInfo
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherApps
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.UserHandle
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.core.Launcher
import dralalio.launcher.dialog.ConfirmDialogPresenter
import dralalio.launcher.icon.IconManager
import dralalio.launcher.savesystem.App
import iteminfo.ItemInfo
import java.text.Normalizer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

interface AppsChangeListener {
    fun onAppsChanged(added: List<AppItem>, updated: List<AppItem>, removed: List<AppItem>) {
    }
}

/** Takes the apps that AppLoader found, and the events AppManager dispatches to an item. */
interface AppPresenter {
    fun onAppsLoaded(records: List<AppRecord>, changed: Set<Int>, notify: Boolean)

    fun onAppEvent(info: AppWidgetInfo, rect: Rect, extras: Bundle)

    fun onBoundsChanged(info: AppWidgetInfo, rect: Rect, extras: Bundle)
}

/**
 * The container's apps provider (also its app list): one AppShortcutItem per launchable activity of
 * every user profile, reloaded whenever a package changes, with the changes told to its listeners.
 */
class AppsProvider(private val app: AppComponent) : AppPresenter {
    private val listeners = ArrayList<AppsChangeListener>()
    private val itemsById = LinkedHashMap<Int, AppShortcutItem>()

    /** In the list's order: the smart order or by title, as the preference says. */
    val items: List<AppShortcutItem>
        get() = itemsById.values.sortedWith(ItemInfo.getItemComparator(app))

    init {
        app.context.getSystemService(LauncherApps::class.java).registerCallback(object : LauncherApps.Callback() {
            override fun onPackageAdded(packageName: String, user: UserHandle) = reload()

            override fun onPackageRemoved(packageName: String, user: UserHandle) = reload()

            override fun onPackageChanged(packageName: String, user: UserHandle) = reload()

            override fun onPackagesAvailable(packageNames: Array<out String>, user: UserHandle, replacing: Boolean) = reload()

            override fun onPackagesUnavailable(packageNames: Array<out String>, user: UserHandle, replacing: Boolean) = reload()
        }, Handler(Looper.getMainLooper()))
    }

    private fun reload() {
        AppLoader(app, this)
    }

    fun addListener(listener: AppsChangeListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: AppsChangeListener) {
        listeners.remove(listener)
    }

    override fun onAppsLoaded(records: List<AppRecord>, changed: Set<Int>, notify: Boolean) {
        val ids = records.mapTo(HashSet()) { it.id() }
        val removed: List<AppItem> = itemsById.keys.filter { it !in ids }.mapNotNull { itemsById.remove(it) }
        val added = ArrayList<AppItem>()
        val updated = ArrayList<AppItem>()
        for (record in records) {
            val item = itemsById[record.id()]
            if (item == null) {
                added += AppShortcutItem(app, record).also { itemsById[record.id()] = it }
            } else if (record.id() in changed) {
                // Binding again drops the old icon, so the new one is loaded on the next show.
                item.applyShortcut(record)
                updated += item
            }
        }
        // Without notify only the icons were built anew: the apps added and removed meanwhile are still told.
        val told = if (notify) updated else emptyList()
        if (added.isNotEmpty() || told.isNotEmpty() || removed.isNotEmpty()) {
            listeners.toList().forEach { it.onAppsChanged(added, told, removed) }
        }
    }

    override fun onAppEvent(info: AppWidgetInfo, rect: Rect, extras: Bundle) {
        info.open(app, null, null, extras)
    }

    override fun onBoundsChanged(info: AppWidgetInfo, rect: Rect, extras: Bundle) {
        info.onBoundsChanged(app, rect, extras)
    }

    /** Lists the apps left out of the sorted list. */
    fun showHiddenApps() {
        val hidden = items.filter { !it.isSortable() }.sortedBy { it.itemTitle }.joinToString("\n") { it.title }
        app.dialogManager().showDialog(ConfirmDialogPresenter(app.context, true) {
            setTitleRes(R.string.category_blacklist)
            if (hidden.isEmpty()) setMessageRes(R.string.hidden_apps_none) else setMessage(hidden)
            setButtonRes(R.string.button_okay)
        })
    }

    fun runAction(action: Runnable) = action.run()

    // Contextual profiles: the apps a profile names, by component and by id.
    /** The id of the current user's app item of the component; the time is not needed to find it. */
    fun findSortPosition(packageName: String, className: String, now: Long): Long? = items.firstOrNull {
        it.itemKey.packageName() == packageName && it.itemKey.className() == className && app.userHelper().isCurrentUser(it.itemKey.user())
    }?.getItemId()?.low?.toLong()

    /** The app item [id] as an item of a profile's feed. */
    fun getItemById(id: Int): ProfileItem? = itemsById[id]?.let { ProfileItem(0, 2, id, 0, 0) }

    fun getItemInfo(id: PackedCoordinates): ItemInfo = items.first { it.getItemId() == id }
}

/**
 * Loads the launchable activities of every user profile into the App table (label, normalized
 * label, flags, icon bytes, dates), drops the rows of activities that are gone, and hands the rows
 * to [presenter]. Starts at once; [redrawIcon] names the packages whose stored icon is built anew.
 */
class AppLoader(
    private val launcher: Launcher,
    private val presenter: AppPresenter,
    private val redrawIcon: (String) -> Boolean = { false },
    notify: Boolean = true,
) {
    val job = launcher.launch {
        val changed = HashSet<Int>()
        val records = withContext(Dispatchers.IO) { synchronized(lock) { sync(changed) } }
        presenter.onAppsLoaded(records, changed, notify)
    }

    private fun sync(changed: MutableSet<Int>): List<AppRecord> {
        val context = launcher.context
        val launcherApps = context.getSystemService(LauncherApps::class.java)
        val apps = launcher.getDatabase().appDao()
        val launches = launcher.getDatabase().getLaunchDao()
        val rows = apps.getAll().associateByTo(HashMap()) { Triple(it.packageName, it.className, it.user) }
        var nextId = (rows.values.maxOfOrNull { it.id } ?: 0) + 1
        val records = ArrayList<AppRecord>()
        for (user in launcherApps.profiles) {
            val serial = launcher.userHelper().serialOf(user)
            for (info in launcherApps.getActivityList(null, user)) {
                val component = info.componentName
                val old = rows.remove(Triple(component.packageName, component.className, serial))
                val label = info.label.toString()
                val packageInfo = runCatching { context.packageManager.getPackageInfo(component.packageName, 0) }.getOrNull()
                val updated = packageInfo?.lastUpdateTime ?: info.firstInstallTime
                var row = old
                if (old == null || old.label != label || old.lastUpdatedDate != updated || redrawIcon(component.packageName)) {
                    // 0x40: an app that is not part of the system can be removed.
                    val removable = if (info.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM == 0) 0x40 else 0
                    val id = old?.id ?: nextId++
                    row = App(id, component.packageName, component.className, serial,
                        (old?.flags ?: 0) and 0x40.inv() or removable, iconBytes(info, id), old?.iconColor ?: 0,
                        packageInfo?.longVersionCode ?: 0, info.firstInstallTime, old?.addedToDbDate ?: System.currentTimeMillis(),
                        updated, label, normalize(label), old?.categories ?: 0, old?.storeCat ?: 0, old?.usage ?: 0, old?.rank ?: 0)
                    apps.save(row)
                    changed += row.id
                }
                records += AppRecord(row!!, user, launches.lastLaunch(row.id) ?: 0)
            }
        }
        rows.values.forEach { apps.delete(it.id) }
        return records
    }

    /** The app's icon: the one picked for it (its custom icon) or the one the icon pack gives. */
    private fun iconBytes(info: LauncherActivityInfo, id: Int): ByteArray {
        val icons = launcher.getIconManager()
        val source = launcher.getCustomIconStore().getIconSource(id, 0)
        return icons.loadIcon(info, IconCache(), icons.getIconPack(), source, icons.getUseRoundIcons())
            ?.let { IconManager.bitmapToBytes(it.bitmap) } ?: ByteArray(0)
    }

    companion object {
        private val lock = Any()

        /** The sort name: lower case, without accents. */
        fun normalize(label: String) =
            Normalizer.normalize(label, Normalizer.Form.NFD).replace(Regex("\\p{Mn}+"), "").lowercase().trim()
    }
}
