/*
 * Wraps an app record as a launcher item keyed by package, class and user. applyShortcut copies
 * the record's flags, launch stats and sort data into the base item, and can be called again later
 * with a fresh record for the same component. Flag bits decide sorting, removal and icon
 * plainness. open starts the activity directly for the current user and through the container's
 * launcher for any other user, while handleDropAdd asks the system to uninstall the package.
 */
package app.purchase

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import dralalio.launcher.core.AppComponent
import dralalio.launcher.core.AppContainer
import dralalio.launcher.icon.IconManager
import dralalio.launcher.scrollbar.ScrollbarPosition

class AppShortcutItem(
    app: AppComponent,
    shortcut: AppRecord
) : LauncherItem(
    app,
    ShortcutFactory(app, shortcut),
    PackedCoordinates(shortcut.id(), 0)
) {
    val itemKey: ComponentKey = ComponentKey(
        appPackage(),
        shortcut.className(),
        shortcut.user()
    )
    /**
     * Built once and reused. open overwrites its source bounds on every launch.
     */
    private val launchIntent: Lazy<Intent> = lazy { buildLaunchIntent() }
    /**
     * Fixed at construction: true only when the record's user is the current one, which lets open
     * start the cached intent itself instead of going through the container's launcher.
     */
    private val canStartWithBounds: Boolean = app.userHelper().isCurrentUser(itemKey.user())

    var isShortcutPinned = false
        private set
    private var flags = 0
    var lastUpdate: Long = 0
        private set

    init {
        applyShortcut(shortcut)
    }

    private fun buildLaunchIntent(): Intent {
        return Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER)
            .setComponent(itemKey.componentName())
            .setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                        or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
            )
    }

    fun applyShortcut(shortcut: AppRecord) {
        // Rebinding to a record of another component would leave itemKey and launchIntent pointing
        // at the old one, so a package or class mismatch throws IllegalArgumentException; the user
        // is not compared.
        require(itemKey.packageName() == shortcut.packageName()
                && itemKey.className() == shortcut.className()) {
            "Component name doesn't match: " +
                    "${itemKey.componentName()} vs ${ComponentName(shortcut.packageName(), shortcut.className())}"
        }

        // Bit 8 marks pinned; e.g. flags 0x48 gives pinned and, through bit 0x40 in isRemovable,
        // removable.
        isShortcutPinned = (shortcut.flags() and 8) != 0
        flags = shortcut.flags()
        lastUpdate = shortcut.lastUpdateTime()

        super.bindBase(
            shortcut.id(),
            shortcut.label(),
            shortcut.sortName(),
            null,
            shortcut.tag(),
            ScrollbarPosition(shortcut.sortName()),
            shortcut.launchCount(),
            shortcut.lastLaunchTime()
        )
    }

    override fun handleDropAdd(container: AppContainer) {
        // The first intent carries the class name as the URI fragment and the user as an extra. If
        // nothing handles ACTION_DELETE, a plain ACTION_UNINSTALL_PACKAGE is tried, and an error
        // is shown and logged only when that also fails.
        val packageUri = Uri.parse("package:${itemKey.packageName()}")
        try {
            context.startActivity(Intent(Intent.ACTION_DELETE, packageUri)
                .setData(Uri.fromParts(
                    "package", itemKey.packageName(), itemKey.className()))
                .putExtra(Intent.EXTRA_USER, itemKey.user())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
            // Fall back to the dedicated uninstall action
            try {
                context.startActivity(Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageUri)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (e2: ActivityNotFoundException) {
                Logger.showUninstallError(context)
                Logger.logException(e2)
            }


        }
    }

    override fun isSortable(): Boolean {
        // Sortable only when bits 0x100 and 0x200 are both clear; e.g. flags 0x148 masks to 0x100,
        // so the item is not sortable.
        return (flags and 0x300) == 0
    }

    override fun isRemovable(): Boolean {
        return (flags and 0x40) != 0
    }

    override fun hasCustomIcon(): Boolean {
        return isSortable()
    }

    override fun isPlainIcon(): Boolean {
        // 0x580 is 0x400, 0x100 and 0x80 together; the icon is plain only when all three are
        // clear.
        return (flags and 0x580) == 0
    }

    override fun getIcon(): Drawable? {
        // Any failure reading or decoding the stored bytes yields null, just as when no bytes
        // exist for the item key.
        return try {
            app.database().iconDao()
                .getIconBytes(itemData.key())
                ?.let { bytes -> IconManager.decodeIconBytes(bytes) }
                ?.also { icon ->
                    icon.setPlain(
                        isPlainIcon()
                    )
                }
        } catch (e: Exception) {
            null
        }
    }

    override fun open(
        container: AppContainer, view: View?,
        touchInfo: ItemTouchInfo?,
        options: Bundle?
    ) {
        try {
            if (canStartWithBounds) {
                // A null view sets null bounds rather than keeping those of the previous launch.
                launchIntent.value.setSourceBounds(view?.let(ViewRectHelper::getScreenBounds))
                context.startActivity(
                    launchIntent.value, options)
            } else {
                container.appLauncher()
                    .startMainActivity(
                        itemKey,
                        view?.let(ViewRectHelper::getScreenBounds),
                        options
                    )
            }

            // Reached only when starting the activity did not throw.
            openWith(container, touchInfo)
        } catch (e: Exception) {
            // The popup needs an anchor view and touch info and is used only for non-sortable
            // items; every other failure falls back to the generic launch error.
            if (!isSortable() && view != null && touchInfo != null) {
                LaunchErrorPopup.show(
                    container, view, this)
                return
            }
            Logger.showLaunchError(context)
        }
    }

    override fun onBoundsChanged(container: AppContainer, bounds: Rect, options: Bundle?) {
        container.appLauncher().showAppDetails(
            itemKey, bounds, options
        )
    }
}
