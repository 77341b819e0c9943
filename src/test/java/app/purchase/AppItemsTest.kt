/*
 * Tests the launcher's app items inside a Robolectric home activity. Apps are installed through
 * the Apps helper, and the container's apps provider turns them into items. The tests then check
 * the change listeners, the stored database rows, launching, sorting, icons, option menus,
 * uninstalling and the removal dialog. The activity and container are built lazily, on first use
 * inside a test, so installs and listeners set up before that are part of the first load.
 * Background work is waited for with await, which idles the main looper while the IO threads run.
 */
package app.purchase

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ResolveInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.UserHandle
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import app.purchase.Apps.await
import app.purchase.Apps.io
import app.purchase.Apps.me
import app.purchase.Apps.record
import app.purchase.Apps.row
import dralalio.launcher.R
import dralalio.launcher.core.AppContainer
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.dialog.Dialog
import dralalio.launcher.scrollbar.ScrollbarPosition
import dralalio.launcher.ui.HomeActivity
import iteminfo.ItemInfo
import iteminfo.LaunchOrigin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingLauncherApps::class, GlyphPaint::class])
class AppItemsTest {
    /**
     * Built lazily, so everything a test does before first touching activity or app is already in
     * place when the home screen is created, set up and resumed.
     */
    private val activity by lazy { Robolectric.buildActivity(HomeActivity::class.java).setup().get() }
    private val app by lazy { LauncherApplication.getContainer(activity) }
    /**
     * A getter, so each read takes the next started intent off the application's shadow. Two reads
     * give two different intents.
     */
    private val started get() = shadowOf(activity.application).nextStartedActivity

    /**
     * Wraps a database row straight into an item without going through the provider. lastLaunch
     * feeds the comparator's "later launch" step.
     */
    private fun item(row: dralalio.launcher.savesystem.App, lastLaunch: Long = 0) = AppShortcutItem(app, record(row, lastLaunch = lastLaunch))

    @Test
    fun installedAppsBecomeItemsAndPackageChangesReachTheListeners() {
        Apps.install("com.example.mail", "Mail")
        Apps.install("com.example.screen", "Écran")
        val changes = ArrayList<String>()
        // Heard from the first load on: the main looper has not run yet.
        LauncherApplication.getContainer(RuntimeEnvironment.getApplication()).appsProvider.addListener(object : AppsChangeListener {
            override fun onAppsChanged(added: List<AppItem>, updated: List<AppItem>, removed: List<AppItem>) {
                // Each callback becomes one string of three sorted title lists, in the order
                // added, updated, removed. For example, the first load gives "[Mail, Écran] []
                // []".
                changes += listOf(added, updated, removed).joinToString(" ") { list -> list.map { it.title }.sorted().toString() }
            }
        })
        await { app.appsProvider.items.size == 2 }
        val screen = app.appsProvider.items.first { it.title == "Écran" }
        // The accented label "Écran" becomes "ecran" as the item title, and its scrollbar key is
        // "E", as these assertions expect.
        assertEquals("ecran", screen.itemTitle)
        assertEquals("E", (screen.category as ScrollbarPosition).key)
        assertTrue(screen.isRemovable())
        // Rows are keyed by label, so the key set shows exactly one stored row for each installed
        // app.
        val rows = io { app.database.appDao().getAll() }.associateBy { it.label }
        assertEquals(setOf("Mail", "Écran"), rows.keys)
        assertTrue(rows.getValue("Mail").icon.isNotEmpty())
        // Called on an IO thread, as every getIcon call in these tests is. The stored bytes come
        // back as a BitmapIcon.
        assertTrue(io { screen.getIcon() } is BitmapIcon)

        Apps.remove("com.example.mail")
        await { app.appsProvider.items.size == 1 }
        // notify is needed here: the first load has already run, and only a package-added callback
        // makes the provider notice Notes.
        Apps.install("com.example.notes", "Notes", notify = true)
        await { app.appsProvider.items.size == 2 }
        assertEquals(listOf("[Mail, Écran] [] []", "[] [] [Mail]", "[Notes] [] []"), changes)
        // The removed app's row is deleted from the table, not just dropped from the provider's
        // list.
        assertEquals(setOf("Écran", "Notes"), io { app.database.appDao().getAll() }.map { it.label }.toSet())
    }

    @Test
    fun openingAnItemStartsItsAppAndRecordsTheLaunch() {
        Apps.install("com.example.mail", "Mail")
        await { app.appsProvider.items.isNotEmpty() }
        val mail = app.appsProvider.items[0]
        // Laying the view out at 10,20 to 110,70 gives it real screen bounds, which the launch
        // intent is expected to carry as sourceBounds.
        val view = View(activity).apply { layout(10, 20, 110, 70) }
        mail.open(app, view)
        val intent = started
        assertEquals(ComponentName("com.example.mail", "com.example.mail.Main"), intent.component)
        assertEquals(Intent.ACTION_MAIN, intent.action)
        assertTrue(intent.hasCategory(Intent.CATEGORY_LAUNCHER))
        assertEquals(ViewRectHelper.getScreenBounds(view), intent.sourceBounds)
        assertEquals(1, mail.getSortOrder())
        val launches = app.database.getLaunchDao()
        // The launch table is keyed by the low part of the item id. The recorded launch and the
        // usage count are written in the background, so both are awaited.
        await { io { launches.getIds(0, 5) } == listOf(mail.getItemId().low) }
        await { io { app.database.appDao().getAll() }[0].usage == 1 }

        // Another profile's app goes through LauncherApps. (Launches are keyed by their millisecond.)
        Thread.sleep(2)
        // A user handle other than the process's own, so opening goes through LauncherApps. The
        // recording shadow logs the call and starts nothing.
        val work = UserHandle.of(10)
        AppShortcutItem(app, record(row(7, "com.example.work"), work)).open(app, view)
        assertEquals(listOf(ComponentName("com.example.work", "com.example.work.Main") to work), Apps.shadow.started)

        // A start that fails shows the launch error and records nothing.
        shadowOf(activity.application).checkActivities(true)
        item(row(8, "com.example.gone")).open(app, view)
        assertEquals("Couldn't open the app", ShadowToast.getTextOfLatestToast())
        // Exactly two launches remain, Mail and the work app, and the failed item's id 8 is not
        // among them.
        await { io { launches.getIds(0, 5) }.size == 2 }
        assertFalse(8 in io { launches.getIds(0, 5) })
    }

    @Test
    fun comparatorGivesTheSmartOrderOrTheAlphabeticalOne() {
        val alpha = item(row(1, "a", "Alpha"))
        val atlas = item(row(2, "b", "Atlas", usage = 5))
        // Worked order, smart sort on. Alpha, Atlas and both Axes share category A, so Bravo comes
        // last despite its 9 launches. Within A, the three with 5 launches beat Alpha's 0. The two
        // Axes' later launch time beats Atlas. The equal Axes fall to the higher id, so axe4 comes
        // before axe3.
        val axe3 = item(row(3, "c", "Axe", usage = 5), lastLaunch = 9_000_000)
        val axe4 = item(row(4, "d", "Axe", usage = 5), lastLaunch = 9_000_000)
        val bravo = item(row(5, "e", "Bravo", usage = 9))
        val all = listOf(bravo, alpha, axe3, atlas, axe4)
        // Category first, then more launches, a later launch, the title, and the higher id.
        assertEquals(listOf(axe4, axe3, atlas, alpha, bravo), all.sortedWith(ItemInfo.getItemComparator(app)))
        // commit writes synchronously, and the comparator is fetched again afterwards, so it sees
        // smart sort off. The order becomes alphabetical, with the tied Axes still ordered by
        // higher id.
        app.preferences.edit().putBoolean("dralalio.launcher.key.SMART_SORT", false).commit()
        assertEquals(listOf(alpha, atlas, axe4, axe3, bravo), all.sortedWith(ItemInfo.getItemComparator(app)))
    }

    @Test
    fun theStoredIconLoadsLazilyIntoTheTileAndIsMarkedByTheFlags() {
        Apps.install("com.example.camera", "Camera")
        await { app.appsProvider.items.isNotEmpty() }
        val item = app.appsProvider.items[0]
        val tile = BadgedTile(app, item, FrameLayout(activity))
        // Not loaded until a tile asks (the provider's item may be asked by the home list already).
        assertFalse(item(row(item.getItemId().low, "com.example.camera", "Camera")).isIconLoaded())
        item.setIcon(tile)
        // The home list may load the same icon at once: the tile shows the one the item keeps.
        await { tile.iconView!!.drawable != null }
        val icon = tile.iconView!!.drawable as BitmapIcon
        // assertSame: the tile shows the very drawable object the item keeps as displayIcon, not a
        // second decode.
        assertSame(item.displayIcon, icon)
        // The row was installed with flags 0, and such an icon reports itself plain.
        assertTrue(icon.isPlain())
        // The store's answers reload the drawer, which has the icons loaded anew: the item's kept one shows.
        val again = BadgedTile(app, item, FrameLayout(activity))
        item.setIcon(again)
        await { again.iconView!!.drawable != null }
        assertSame(item.displayIcon, again.iconView!!.drawable)
        // 0x80 in the flags: the same stored icon is not plain.
        val marked = item(row(item.getItemId().low, "com.example.camera", "Camera", flags = 0x80))
        assertFalse(io { marked.getIcon() as BitmapIcon }.isPlain())
    }

    @Test
    fun aLongPressOnAnAppRowOffersItsOptionsAtHomeAndInTheDrawer() {
        Apps.install("com.example.mail", "Mail", notify = true)
        Apps.appRow(activity, "Mail").performLongClick()
        // The menu's options are the last three shown texts, after the home list's own rows.
        assertEquals(listOf("Edit icon", "App info", "Uninstall"), Apps.texts(activity).takeLast(3).map { it.text.toString() })
        Apps.tap(activity, "App info")
        // App info goes to LauncherApps' details screen, which the shadow records with the current
        // user.
        assertEquals(listOf(ComponentName("com.example.mail", "com.example.mail.Main") to me), Apps.shadow.details)

        // The action button switches the page list to the all-apps screen, so the second long
        // press happens in the drawer.
        activity.findViewById<View>(R.id.action_button).performClick()
        assertTrue(app.pageListController.state is AllAppsScreen)
        Apps.appRow(activity, "Mail").performLongClick()
        Apps.tap(activity, "Uninstall")
        val delete = started
        assertEquals(Intent.ACTION_DELETE, delete.action)
        // The uninstall data is a package URI carrying the package name, with the activity class
        // as its fragment.
        assertEquals(Uri.fromParts("package", "com.example.mail", "com.example.mail.Main"), delete.data)
        assertEquals(me, delete.getParcelableExtra<UserHandle>(Intent.EXTRA_USER))
    }

    @Test
    fun theUninstallerFallsBackToTheUninstallActionThenToAnError() {
        val mail = item(row(1, "com.example.mail", "Mail", flags = 0x40))
        // Only intents with a registered ResolveInfo start from here on.
        shadowOf(activity.application).checkActivities(true)
        val uninstall = Intent(Intent.ACTION_UNINSTALL_PACKAGE, Uri.parse("package:com.example.mail"))
        shadowOf(activity.packageManager).addResolveInfoForIntent(uninstall, ResolveInfo().apply {
            activityInfo = android.content.pm.ActivityInfo().apply { packageName = "installer"; name = "Uninstall" }
        })
        // Only the uninstall-package intent resolves, and dropping the item starts that one.
        mail.handleDropAdd(app)
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, started.action)
        shadowOf(activity.packageManager).removeResolveInfosForIntent(uninstall, "installer")
        // With the installer entry removed nothing resolves, so the drop ends in the uninstall
        // error toast.
        mail.handleDropAdd(app)
        assertEquals("Couldn't uninstall the app", ShadowToast.getTextOfLatestToast())
    }

    /** An item that asks before it is removed, as items that hold a removal do. */
    private class Asking(app: AppContainer, private val record: AppRecord) :
        ItemInfo(app, ShortcutFactory(app, record), PackedCoordinates(record.id(), 0)) {
        init {
            // Id, label and sort name come from the record, and the category is the sort name's
            // scrollbar position.
            bindBase(record.id(), record.label(), record.sortName(), null, 0, ScrollbarPosition(record.sortName()), 0, 0)
        }

        /**
         * A plain colour, so the dialog has an icon without loading one from storage.
         */
        override fun getIcon() = ColorDrawable(Color.RED)

        override fun open(appContainer: AppContainer, view: View?, origin: LaunchOrigin?, options: Bundle?) {}

        override fun isRemovable() = true

        /**
         * Any string resource serves as the message. The test checks that the dialog shows exactly
         * that string.
         */
        fun ask(onOk: (Dialog, View) -> Unit) = openRemoveConfirmationDialog(R.string.media_player_summary, onOk)
    }

    @Test
    fun theRemoveConfirmationShowsTheAppAndOkRunsTheAction() {
        var removed = false
        Asking(app, record(row(4, "com.example.mail", "Mail"))).ask { _, _ -> removed = true }
        await { activity.findViewById<View>(R.id.dialog_title) != null }
        // The dialog's title is the item's label, not the message.
        assertEquals("Mail", activity.findViewById<TextView>(R.id.dialog_title).text.toString())
        assertEquals(activity.getString(R.string.media_player_summary), activity.findViewById<TextView>(R.id.dialog_message).text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.dialog_icon).visibility)
        assertEquals("Cancel", activity.findViewById<TextView>(R.id.dialog_negative).text.toString())
        // Only the positive button runs onOk. The test never presses Cancel.
        activity.findViewById<View>(R.id.dialog_positive).performClick()
        assertTrue(removed)
    }

    @Test
    fun refreshWindowIdAndFlagRules() {
        val item = item(row(1, "a"))
        // Worked window: the first refresh at 1000 succeeds. 1,799,999 ms later is too soon.
        // Exactly 1,800,000 ms (30 minutes) later succeeds, so the boundary is inclusive.
        assertTrue(item.tryRefresh(1000))
        assertFalse(item.tryRefresh(1000 + 1_799_999))
        assertTrue(item.tryRefresh(1000 + 1_800_000))
        assertSame(item, item.requireId())
        // An id of 0 makes requireId throw IllegalStateException. A non-zero id returns the item
        // itself.
        assertThrows(IllegalStateException::class.java) { item(row(0, "z")).requireId() }

        // Each case gives [isShortcutPinned, isRemovable, isSortable, isPlainIcon] for one flags
        // value.
        fun bits(flags: Int) = item(row(2, "b", flags = flags)).run { listOf(isShortcutPinned, isRemovable(), isSortable(), isPlainIcon()) }
        assertEquals(listOf(false, false, true, true), bits(0))
        // Expected results: 0 gives only sortable and plain, 0x48 sets all four, and 0x100 clears
        // all four. 0x200 leaves only plain, and 0x480 leaves only sortable.
        assertEquals(listOf(true, true, true, true), bits(0x48))
        assertEquals(listOf(false, false, false, false), bits(0x100))
        assertEquals(listOf(false, false, false, true), bits(0x200))
        assertEquals(listOf(false, false, true, false), bits(0x480))
    }
}
