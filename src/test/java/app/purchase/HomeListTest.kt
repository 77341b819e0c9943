/*
 * Drives the launcher's main list through a real HomeActivity and the container's page list
 * controller, and checks which rows appear and how they react to taps, swipes, preferences and
 * system events. Each test calls start, which installs apps, waits until the apps provider holds
 * all of them, and only then builds the activity. The helper rows turns the controller's item list
 * into plain names by type, so most assertions compare lists of strings. The helper view scrolls a
 * row into place and idles before fetching its holder, because the list only binds rows it has
 * laid out. The preferences, app groups and controller are shared container objects, and the tests
 * change them directly and then read the list again.
 */
package app.purchase

import android.app.Notification
import android.content.Context
import android.content.ContextWrapper
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.service.notification.NotificationListenerService.Ranking
import android.service.notification.NotificationListenerService.RankingMap
import android.service.notification.StatusBarNotification
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsetsController
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import app.purchase.Apps.await
import dralalio.launcher.R
import dralalio.launcher.TestLauncherApplication
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.notification.MediaSessionMonitor
import dralalio.launcher.notification.NotificationListener
import dralalio.launcher.scrollbar.ScrollbarHandle
import dralalio.launcher.settings.SettingsActivity
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.ui.RubberBandLayout
import dralalio.launcher.util.PeekGestureListener
import dralalio.launcher.savesystem.Widget
import dralalio.launcher.widget.WidgetItem
import dralalio.launcher.widget.WidgetState
import java.lang.reflect.Proxy
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers.setField

/** The jobs of the main list, through HomeActivity and the container's list controller. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingLauncherApps::class, GlyphPaint::class])
class HomeListTest {
    /**
     * The cast fails unless the test application is a LauncherApplication, and every other field
     * is read from its container.
     */
    private val context = RuntimeEnvironment.getApplication() as LauncherApplication
    private val app = context.container
    private val pages = app.pageListController
    private val prefs = app.preferences
    /**
     * Set only by start, so any helper that reaches the list through the activity must run after
     * start.
     */
    private lateinit var activity: HomeActivity
    /**
     * A getter rather than a stored value, so it looks the view up again in whichever activity
     * start built last.
     */
    private val list get() = activity.findViewById<RecyclerView>(R.id.list)

    /**
     * Installs one app per name, waits for all of them, then builds and resumes HomeActivity; with
     * no names the wait is for an empty provider.
     */
    private fun start(vararg names: String) {
        // The package is "com.example." plus the lowercased name, e.g. "Mail" gives
        // "com.example.mail", which later assertions on started packages rely on.
        names.forEach { Apps.install("com.example." + it.lowercase(), it, notify = true) }
        // Building the activity before the provider has every item would give a list that is
        // missing entries.
        await { app.appsProvider.items.size == names.size }
        activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        idle()
    }

    /**
     * The condition is always true, so this helper does no more than Apps.await does before its
     * first check.
     */
    private fun idle() = await { true }

    /**
     * Throws NoSuchElementException when no installed app has that title.
     */
    private fun item(name: String) = app.appsProvider.items.first { it.title == name }

    /** The rows of the list, as they read. */
    private fun rows() = pages.itemList.items.map(::name)

    /**
     * The branches are checked in order and the first match wins, so a type not named here reads
     * as "widget".
     */
    private fun name(row: ItemTouchInfo) = when (row) {
        is ClockWidgetHsi -> "clock"
        is TipHsi -> "tip"
        is RegistryTipHsi -> "update"
        is MediaPlayerHsi -> "media"
        is SectionFactory -> "top"
        is ScrollbarHeader -> "header"
        is ActionTile -> ActionTile.ActionType.values()[(-1 - row.itemId).toInt()].name
        is BaseListItem -> row.model.title + (if (row is Draggable && row.isDraggable()) "*" else "")
        else -> "widget"
    }

    /**
     * Scrolls first and idles so that the row has a bound holder; the !! throws if it still has
     * none.
     */
    private fun view(row: Int): View {
        list.scrollToPosition(row)
        idle()
        return list.findViewHolderForAdapterPosition(row)!!.itemView
    }

    private fun text(row: Int, id: Int) = view(row).findViewById<TextView>(id)

    /**
     * Idles after the click so that the click's work is done before the next assertion.
     */
    private fun tap(id: Int) = activity.findViewById<View>(id).performClick().also { idle() }

    /**
     * Each call takes the next recorded start out of the queue, so calls must come in the same
     * order as the starts.
     */
    private fun started() = shadowOf(context).nextStartedActivity

    /** Opens the drawer with the action button and taps its tile [tile]. */
    private fun drawerTile(tile: String) {
        // The tile is matched by the name the helper name gives it, so it can be an app's title as
        // well as an ActionType name.
        tap(R.id.action_button)
        // The store's answers reload the drawer at any time: the row is found and tapped in one step.
        Apps.rowView(activity) { name(it) == tile }.performClick()
    }

    @Test
    fun homeShowsClockAppsTipWidgetMediaAndDotsAndFollowsChanges() {
        start("Camera", "Mail", "Maps")
        // With no favourites, the clock, the update tip and the tutorial tip come first, followed
        // by the apps.
        assertEquals(listOf("clock", "update", "tip", "Camera", "Mail", "Maps"), rows())
        assertEquals(app.clock.getDateText().toString(), text(0, R.id.date).text.toString())

        // Favourites come first; an app in both groups shows once, as a favourite.
        app.appGroups.setItems(AppGroups.FAVORITES, listOf(item("Maps"), item("Camera")))
        assertEquals(listOf("clock", "update", "Maps", "Camera", "tip", "Mail"), rows())
        // Installing and removing are both picked up without an idle, so the test waits for each
        // change to reach the list.
        Apps.install("com.example.music", "Music", notify = true)
        await { "Music" in rows() }
        Apps.remove("com.example.camera")
        // Camera leaves the favourites as well as the list, so Maps is left as the only favourite
        // ahead of the tip.
        await { rows() == listOf("clock", "update", "Maps", "tip", "Mail", "Music") }
        // commit writes at once, so the label change can be read straight after. Row 2 is Maps,
        // the first favourite.
        prefs.edit().putBoolean("dralalio.launcher.key.HIDE_DESKTOP_LABELS", true).commit()
        assertEquals("", text(2, R.id.title).text)

        // The widget sits below the clock, or above it when swapped.
        val widget = WidgetItem(app, WidgetState(Widget(7, "com.example.weather", "Now", 0, 1000, 7, 100, 120, 0, "Now", "now", 0), Process.myUserHandle()))
        // No idle follows, so the list is expected to insert the widget as soon as it is set.
        app.homeHost.homeWidget.setPendingWidget(widget)
        assertEquals(listOf("clock", "widget", "update"), rows().take(3))
        prefs.edit().putBoolean("dralalio.launcher.key.SWAP_CLOCK_WITH_WIDGET", true).commit()
        assertEquals(listOf("widget", "clock", "update"), rows().take(3))

        // A playing session shows its player while SHOW_MEDIA_PLAYER is on.
        val session = MediaSession(context, "player")
        // The state is playing at position 0 with speed 1, which is enough for the player row to
        // count as active.
        session.setPlaybackState(PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1f).build())
        // The session is handed straight to the repository, so no media listener has to be
        // running.
        app.notificationRepository.onMediaSessionChanged(MediaSessionMonitor.ActiveSession(session.controller))
        assertEquals(listOf("widget", "clock", "media", "update"), rows().take(4))
        assertTrue(app.mediaPlayerState.isVisible())
        prefs.edit().putBoolean("dralalio.launcher.key.SHOW_MEDIA_PLAYER", false).commit()
        // The row is checked straight after the write, so the list is expected to drop it on the
        // preference change itself.
        assertFalse("media" in rows())

        // A notification puts a dot on its app's entry.
        val listener = Robolectric.buildService(NotificationListener::class.java).create().get()
        // The listener is connected before the post and disconnected after the check.
        listener.onListenerConnected()
        val sbn = StatusBarNotification("com.example.mail", "com.example.mail", 1, null, 0, 0, 0,
            Notification.Builder(context, "c").build(), Process.myUserHandle(), 0L)
        // Ranking has no public setters, so reflection sets its fields: the key ties it to the
        // posted notification, the badge flag is on, and importance 3 is the platform's
        // IMPORTANCE_DEFAULT value.
        val ranking = Ranking().also { setField(it, "mKey", sbn.key); setField(it, "mShowBadge", true); setField(it, "mImportance", 3) }
        listener.onNotificationPosted(sbn, RankingMap(arrayOf(ranking)))
        // Runs the main looper's work that is due within 300 ms before the badge is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertEquals(View.VISIBLE, view(rows().indexOf("Mail")).findViewById<View>(R.id.badge).visibility)
        listener.onListenerDisconnected()

        // The tip's action turns the tutorial off and the tip goes.
        view(rows().indexOf("tip")).performClick()
        assertFalse("tip" in rows())
        // The default passed here is true, so reading false proves that the tip's action stored
        // the value.
        assertFalse(prefs.getBoolean("dralalio.launcher.key.SHOW_MOST_USED_TUTORIAL", true))

        // Opening an entry launches its app.
        view(rows().indexOf("Mail")).performClick()
        // The row index is looked up again because the tip has just been removed and every row
        // below it has moved up.
        assertEquals("com.example.mail", started().component!!.packageName)
    }

    @Test
    fun theActionButtonOpensTheDrawerWithEveryAppAndItsTilesAndBackGoesHome() {
        start("Mail", "Camera")
        // Here the tile is the app entry "Mail", so this opens the drawer and launches Mail.
        drawerTile("Mail")
        // The drawer lists the "top" section, then every app, then the action tiles under their
        // enum names.
        assertEquals(listOf("top", "Camera", "Mail", "SELECT_FAVORITES", "PRO_UPGRADE", "SETTINGS"), rows())
        assertEquals("com.example.mail", started().component!!.packageName)
        // Row 4 is PRO_UPGRADE, and clicking it starts the purchase activity.
        view(4).performClick()
        assertEquals("dralalio.launcher.purchase.ui.PurchaseProActivity", started().component!!.className)

        pages.allAppsScreen.toggleToolbar()
        // The toolbar toggle is stored under KEY_TOOLBAR, a key without the package prefix used by
        // the other keys.
        assertTrue(prefs.getBoolean("KEY_TOOLBAR", false))
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertSame(pages.homeScreen, pages.state)
        assertEquals("clock", rows()[0])

        // With pro bought (a test's own purchase), the drawer has no Upgrade tile.
        (context as TestLauncherApplication).store.recordPurchase(context.packageName, BillingManager.SKU_IAP, "inapp")
        app.billingManager.connect()
        await { app.billingManager.isProPurchased() }
        tap(R.id.action_button)
        // Tapping reopens the drawer, and the await covers the tiles being rebuilt once pro is
        // known.
        await { rows() == listOf("top", "Camera", "Mail", "SELECT_FAVORITES", "SETTINGS") }
    }

    @Test
    fun settingsSwitchesShowTheSearchButtonAndHideTheClockAndBackClosesTheirDialogFirst() {
        start("Mail")
        drawerTile("SETTINGS")
        // The started intent is not run automatically, so the settings screen is built from it by
        // hand.
        val screen = Robolectric.buildActivity(SettingsActivity::class.java, started()).setup()
        val settings = screen.get()
        // FIND_VIEWS_WITH_TEXT matches a substring regardless of case, so this takes the first
        // view containing the text and throws if there is none.
        fun row(text: String) = ArrayList<View>().also { settings.window.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }[0]
        row("Search button").performClick()
        row("Clock").performClick()
        val content = settings.findViewById<ViewGroup>(android.R.id.content)
        (row("Text colour").parent as View).performClick()
        assertEquals(3, content.childCount)
        @Suppress("DEPRECATION") settings.onBackPressed()
        // Two seconds of looper time let the dialog's closing finish, leaving only the settings
        // content. The activity is still open, so back closed only the dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(1, content.childCount)
        assertFalse(settings.isFinishing)
        // Left alive, it would follow the next test's night mode and take the front.
        screen.pause().stop().destroy()

        // Back on home leaves the drawer, so row 0 is the clock again, now with its clock view
        // gone.
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertEquals(View.GONE, text(0, R.id.clock).visibility)
        tap(R.id.google_button)
        // The search button that the settings switch enabled starts the search app's activity.
        assertEquals("com.google.android.googlequicksearchbox.SearchActivity", started().component!!.className)
    }

    @Test
    fun afterTheBlackToggleRebuildsSettingsOneBackLeavesThem() {
        start("Mail")
        drawerTile("SETTINGS")
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, started()).setup()
        // Each pass opens the Background colour dialog and picks an option. last chooses the
        // dialog's entry over any earlier text that starts the same way. Dark has to be picked
        // before Black.
        for (option in listOf("Dark", "Black")) {
            (Apps.texts(settings.get()).first { it.text.toString() == "Background colour" }.parent as View).performClick()
            idle()
            Apps.texts(settings.get()).last { it.text.startsWith(option) }.performClick()
            idle()
        }
        assertTrue(prefs.getBoolean("dralalio.launcher.key.USE_BLACK_AS_DARK_THEME", false))
        @Suppress("DEPRECATION") settings.get().onBackPressed()
        // After the black theme rebuilds the screen, a single back is expected to finish it, with
        // no dialog left to close first.
        assertTrue(settings.get().isFinishing)
        // Torn down by hand so that the activity does not outlive the test.
        settings.pause().stop().destroy()
    }

    @Test
    fun selectAppsChecksAndReordersTheSelectionAndAppliesItToTheFavourites() {
        start("Camera", "Mail", "Maps")
        // Opening Select favorites switches the controller to a ListScreen, the state that the
        // later back leaves.
        drawerTile("SELECT_FAVORITES")
        assertTrue(pages.state is ListScreen)
        // Header, up to 8 suggestions, then every app with its check state.
        await { rows() == listOf("header", "Camera", "Mail", "Maps", "Camera", "Mail", "Maps") }
        assertEquals("0 selected", text(0, R.id.title).text)

        // Row 2 is Mail among the suggestions. Selecting it moves Mail up to row 1 as "Mail*", so
        // row 2 becomes Camera for the next click.
        view(2).performClick()
        await { rows()[1] == "Mail*" }
        view(2).performClick()
        // The selected rows come first in the order they were picked, while the suggestions and
        // the full list below them stay as they were.
        await { rows() == listOf("header", "Mail*", "Camera*", "Maps", "Camera", "Mail", "Maps") }
        assertEquals("2 selected", text(0, R.id.title).text)
        // Row 5 is Mail in the full list, and its box is checked there too.
        assertTrue(view(5).findViewById<android.widget.CheckBox>(R.id.check).isChecked)
        // The favourites group follows the selection order at once, before the screen is left.
        assertEquals(listOf(item("Mail"), item("Camera")), app.appGroups.getFavoritesGroup().getItems())

        // Dragging one selected row onto the other swaps them.
        val callback = pages.dragCallback
        // onMove returns true for a swap between two selected rows. clearView ends the drag, and
        // that is when the test expects the new order to reach the group.
        assertTrue(callback.onMove(list, list.findViewHolderForAdapterPosition(1)!!, list.findViewHolderForAdapterPosition(2)!!))
        callback.clearView(list, list.findViewHolderForAdapterPosition(1)!!)
        await { app.appGroups.getFavoritesGroup().getItems() == listOf(item("Camera"), item("Mail")) }

        @Suppress("DEPRECATION") activity.onBackPressed()
        // Leaving the screen also leaves edit mode. Home then shows the new favourites ahead of
        // the tip and the other apps after it.
        assertEquals(listOf("clock", "update", "Camera", "Mail", "tip", "Maps"), rows())
        assertFalse(app.editor.isEditMode)
    }

    @Test
    fun swipesRunActionsOrSelectAndOverscrollPeeksTheStatusBar() {
        // Nine apps make the list long enough to scroll once they are all favourites.
        start("Camera", "Mail", "Maps", "Music", "Phone", "Clock", "Notes", "Photos", "Radio")
        val callback = pages.dragCallback
        // On home, positions 0 to 2 are the clock, the update tip and the tutorial tip, so
        // position 3 is the first app.
        val tip = list.findViewHolderForAdapterPosition(2)!!
        val camera = list.findViewHolderForAdapterPosition(3)!!
        // Tips swipe either way, app entries towards the end; nothing on home drags.
        assertEquals(ItemTouchHelper.Callback.makeMovementFlags(0, ItemTouchHelper.START or ItemTouchHelper.END), callback.getMovementFlags(list, tip))
        assertEquals(ItemTouchHelper.Callback.makeMovementFlags(0, ItemTouchHelper.END), callback.getMovementFlags(list, camera))

        // Past a tenth of half the width a swipe of an app entry selects it; finished, it deselects.
        callback.onChildDraw(android.graphics.Canvas(), list, camera, camera.itemView.width * 0.1f, 0f, ItemTouchHelper.ACTION_STATE_SWIPE, true)
        assertTrue(camera.itemView in app.editor.selection.views)
        // Finishing the swipe is expected to clear the row's selected state.
        callback.onSwiped(camera, ItemTouchHelper.END)
        assertFalse(camera.itemView.isSelected)
        // A swipe in the tip's direction runs its action.
        callback.onSwiped(tip, ItemTouchHelper.END)
        assertFalse("tip" in rows())

        // The animator and the scrollbar work with the list.
        assertTrue(list.itemAnimator is SlideUpItemAnimator)
        // Making every app a favourite lengthens the list, so the 200 px scroll below has room to
        // move the handle down.
        app.appGroups.setItems(AppGroups.FAVORITES, app.appsProvider.items)
        idle()
        list.scrollBy(0, 200)
        assertTrue(activity.findViewById<ScrollbarHandle>(R.id.scrollbar_handle).translationY > 0)

        // An overscroll drag peeks and hides the status bar; a fast fling down opens the shade.
        val bars = ArrayList<String>()
        // A dynamic proxy records the name of each WindowInsetsController method called on it and
        // returns null, which is enough for methods that return nothing.
        val controller = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WindowInsetsController::class.java)) { _, m, _ -> bars += m.name; null }
        // The gesture gets its insets controller through this view, so every call lands in the
        // list bars.
        val decor = object : View(activity) { override fun getWindowInsetsController() = controller as WindowInsetsController }
        val shade = Shade()
        // Only the "statusbar" service is replaced, by a Shade that counts panel expansions; every
        // other service comes from the activity.
        val peekContext = object : ContextWrapper(activity) {
            override fun getSystemService(name: String): Any? = if (name == "statusbar") shade else super.getSystemService(name)
        }
        val layout = RubberBandLayout(activity, null)
        val peek = PeekGestureListener(peekContext, { decor }, layout)
        // Every event shares the down time t, and ms is added to give each event's own time.
        val t = SystemClock.uptimeMillis()
        fun touch(action: Int, y: Float, ms: Long) = peek.onTouch(list, MotionEvent.obtain(t, t + ms, action, 0f, y, 0))
        touch(MotionEvent.ACTION_MOVE, 0f, 0)
        // The gesture is made active after a first move at y 0.
        peek.onActiveChanged(true)
        touch(MotionEvent.ACTION_MOVE, 10f, 100)
        touch(MotionEvent.ACTION_MOVE, 200f, 200)
        touch(MotionEvent.ACTION_MOVE, 100f, 300)
        // y jumps from 100 to 1500 in 5 ms, 280 px per ms, which is the fast downward fling.
        touch(MotionEvent.ACTION_MOVE, 1500f, 305)
        // An offset is set on the layout before the finger lifts, and the test expects the lift to
        // reset it to 0.
        layout.setOffset(30f)
        touch(MotionEvent.ACTION_UP, 1500f, 310)
        assertEquals(listOf("show", "hide", "show"), bars)
        assertEquals(1, shade.expanded)
        assertEquals(0f, layout.getOffset())
    }

    @Test
    fun favoritesLayoutFollowsTheWindowAndTheStoredTopPadding() {
        // No apps are installed; only the layout is measured.
        start()
        val layout = app.favoritesLayout
        val root = activity.findViewById<View>(R.id.home_root)
        assertEquals(root.height, layout.height)
        assertEquals(root.rootWindowInsets.systemWindowInsetTop, layout.getSystemInsetTop())
        // The inner height is the full height minus the top and bottom system insets.
        assertEquals(layout.height - layout.getSystemInsetTop() - layout.getSystemInsetBottom(), layout.innerHeight)
        // The toolbar's height takes its padding.
        assertEquals(layout.computedToolbarHeight, layout.toolbarHeight)
        // Top padding: a stored share of its limit, clamped to what the window leaves.
        val limit = layout.topPaddingLimit
        // With no stored share, the padding is its own limit after clamping.
        assertEquals(layout.clampTopPadding(limit), layout.topPadding)
        prefs.edit().putFloat("dralalio.launcher.key.FAVORITES_TOP_PADDING_PERCENTAGE", 0.5f).commit()
        layout.onHeightChanged(layout.height)
        // The stored share is multiplied by the limit and rounded, e.g. a limit of 301 gives
        // 150.5, which rounds to 151.
        assertEquals(Math.round(limit * 0.5f), layout.topPadding)
        // The clock entry fills the height the padding leaves.
        assertEquals(layout.topPadding, view(0).minimumHeight)
        // 5000 is set directly, and saveTopPadding stores it as 5000 / limit, a share above 1 that
        // is not clamped.
        layout.topPadding = 5000
        layout.saveTopPadding()
        layout.onHeightChanged(layout.height)
        // On the next height change the padding is clamped to the smaller of the dimension's
        // maximum and the height left after the largest bottom inset and the top inset.
        val max = minOf(context.resources.getDimensionPixelSize(R.dimen.favorites_custom_top_padding_max),
            layout.height - layout.getMaxBottomInset() - layout.getSystemInsetTop())
        assertEquals(max, layout.topPadding)
        assertEquals(5000f / limit, prefs.getFloat("dralalio.launcher.key.FAVORITES_TOP_PADDING_PERCENTAGE", 0f))
    }
}

/** The status bar service as the shade gesture calls it. */
class Shade {
    /**
     * Counts expandNotificationsPanel calls; the fling test expects exactly one.
     */
    var expanded = 0

    fun expandNotificationsPanel() {
        expanded++
    }
}
