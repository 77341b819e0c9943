/*
 * Exercises the launcher's home widget under Robolectric. It covers the picker that lists
 * installed widget providers, binding with and without permission to bind, restoring after a
 * restart and removal through a confirm dialog. It also covers WidgetItem's sizing, height
 * clamping, flag bits and persistence, and the deferred host view and tile preview. Providers are
 * built by hand and registered on the shadow AppWidgetManager. Rows written to the Widget table
 * are read back with a raw query, so the tests compare whole rows as strings.
 */
package dralalio.launcher.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.graphics.drawable.ColorDrawable
import android.os.Process
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RemoteViews
import android.widget.TextView
import app.purchase.Apps.await
import app.purchase.Apps.io
import app.purchase.Apps
import app.purchase.ClockWidgetHsi
import common.PreviewCallbacks
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.savesystem.Widget
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.util.SwitchCaseException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AppWidgetProviderInfoBuilder

@RunWith(RobolectricTestRunner::class)
class HomeWidgetTest {
    /**
     * Lazy, so the activity is only built in the test that first touches it; the container and
     * shadow manager both hang off it.
     */
    private val activity by lazy { Robolectric.buildActivity(HomeActivity::class.java).setup().get() }
    private val app by lazy { LauncherApplication.getContainer(activity) }
    private val widgets by lazy { shadowOf(AppWidgetManager.getInstance(activity)) }
    private fun dimen(id: Int) = activity.resources.getDimensionPixelSize(id)
    /**
     * Converts dp to pixels with the display density, truncating toward zero.
     */
    private fun px(dp: Int) = (dp * activity.resources.displayMetrics.density).toInt()

    /**
     * Builds provider info for a fake package whose class name also serves as its label, which is
     * the text the picker rows show. The provider component and minimum resize sizes are set after
     * build.
     */
    private fun provider(cls: String, minResizeHeight: Int = 0, minResizeWidth: Int = 0) =
        AppWidgetProviderInfoBuilder.newBuilder().setProviderInfo(ActivityInfo().apply {
            packageName = "com.example.widgets"; name = cls; nonLocalizedLabel = cls
            applicationInfo = ApplicationInfo().apply { packageName = "com.example.widgets" }
        }).build().also {
            it.provider = ComponentName("com.example.widgets", cls)
            it.minResizeHeight = minResizeHeight
            it.minResizeWidth = minResizeWidth
        }

    /**
     * The stored row reads back with id 7, widget_id 7, the percent as width, and heightDp and
     * flags as given.
     */
    private fun row(percent: Int = 50, heightDp: Int = 200, mode: Int = AppWidgetProviderInfo.RESIZE_NONE, flags: Int = 0) =
        Widget(7, "com.example.widgets", "Notes", 0, 1000, 7, percent, heightDp, mode, "Notes", "notes", flags)

    /**
     * Wraps a row in a WidgetItem for the current user.
     */
    private fun item(row: Widget) = WidgetItem(app, WidgetState(row, Process.myUserHandle()))

    /**
     * Reads every Widget row on io, each as its columns joined by spaces; an empty table gives an
     * empty list.
     */
    private fun stored(): List<String> = io {
        app.database.openHelper.readableDatabase.query("SELECT id, widget_id, width, height, flags, label FROM Widget").use { c ->
            generateSequence { if (c.moveToNext()) (0 until c.columnCount).joinToString(" ") { c.getString(it) } else null }.toList()
        }
    }

    /** The picker's rows: a long press on the clock opens it. */
    private fun pickerRows(): List<TextView> {
        Apps.rowView(activity) { it is ClockWidgetHsi }.performLongClick()
        // The picker's list is the last dialog_results view in the tree, so an older dialog does
        // not shadow it.
        val list = Apps.views(activity.findViewById(android.R.id.content)).last { it.id == R.id.dialog_results } as LinearLayout
        return (0 until list.childCount).map { list.getChildAt(it) as TextView }
    }

    /** Sizes the widget's host view in a 1000 px wide parent; gives the parent's and the view's layout params. */
    private fun sized(item: WidgetItem): Pair<ViewGroup.MarginLayoutParams, FrameLayout.LayoutParams> {
        // The parent gets a 1000 x 500 layout and margin params, so updateWidgetSize has a
        // measured width to split and margins to set.
        val parent = FrameLayout(activity)
        parent.layoutParams = ViewGroup.MarginLayoutParams(1000, 500)
        parent.layout(0, 0, 1000, 500)
        // Creating the view with provider info gives a live host view rather than a deferred one.
        val view = app.homeHost.createView(activity, item.widgetId, provider("Notes"))
        parent.addView(view)
        item.updateWidgetSize(parent, view, true)
        return parent.layoutParams as ViewGroup.MarginLayoutParams to view.layoutParams as FrameLayout.LayoutParams
    }

    @Test
    fun pickerListsInstalledProvidersAndBindingOneCreatesTheHomeWidget() {
        widgets.addInstalledProvider(provider("Notes"))
        widgets.addInstalledProvider(provider("Clock"))
        widgets.setAllowedToBindAppWidgets(true)
        val rows = pickerRows()
        // The rows come out as Clock, Notes, although the providers were added the other way
        // round.
        assertEquals(listOf("Clock", "Notes"), rows.map { it.text.toString() })
        rows[1].performClick()
        // Binding completes asynchronously, so this waits until the home host holds the new
        // widget.
        await { app.homeHost.homeWidget.widget != null }

        val widget = app.homeHost.homeWidget.widget!!
        assertEquals("Notes", widget.title)
        assertEquals("com.example.widgets", widget.appPackage())
        assertEquals(ComponentName("com.example.widgets", "Notes"), AppWidgetManager.getInstance(activity).getAppWidgetInfo(widget.widgetId).provider)
        // One row: id and widget_id both equal the bound widget's id, width 100, height 0, flags
        // 0, label Notes.
        assertEquals(listOf("${widget.widgetId} ${widget.widgetId} 100 0 0 Notes"), stored())
        Apps.rowView(activity) { it is WidgetHsi }

        // Without the user's leave the system's bind screen asks first; its answer binds the widget,
        // which replaces the one before.
        widgets.setAllowedToBindAppWidgets(false)
        pickerRows()[0].performClick()
        // Without permission to bind, the picker starts the system bind screen for a result,
        // naming the chosen provider.
        val ask = shadowOf(activity).nextStartedActivityForResult
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_BIND, ask.intent.action)
        assertEquals(ComponentName("com.example.widgets", "Clock"), ask.intent.extras!!.get(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER))
        // Answering OK in that screen's place lets the bind go ahead.
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, null)
        // The table then holds a single row labelled Clock, so the new widget replaced the Notes
        // one.
        await { app.homeHost.homeWidget.widget?.title == "Clock" && stored().single().endsWith(" Clock") }

        // After a restart it is on home again; a long press on it asks before it goes, with its row.
        activity.application.onCreate()
        // Re-running the application's onCreate and building a new activity stands in for a
        // restart; the widget must come back from the table.
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val again = LauncherApplication.getContainer(home)
        // Cancelling first leaves the widget; confirming then removes it. The same dialog is
        // opened each time.
        for ((button, removed) in listOf(R.id.dialog_negative to false, R.id.dialog_positive to true)) {
            Apps.rowView(home) { it is WidgetHsi }.performLongClick()
            await { home.findViewById<View>(button) != null }
            assertEquals(home.getString(R.string.dialog_remove_widget), home.findViewById<TextView>(R.id.dialog_message)!!.text.toString())
            home.findViewById<View>(button)!!.performClick()
            await { home.findViewById<View>(button) == null }
            assertEquals(removed, again.homeHost.homeWidget.widget == null)
        }
        // The row and the page-list item are removed asynchronously after the dialog closes.
        await { stored().isEmpty() && again.pageListController.itemList.items.none { it is WidgetHsi } }
    }

    @Test
    fun widgetBindsFromItsStateSizesItsViewAndPersists() {
        val widget = item(row(flags = WidgetItem.FLAG_START_ALIGNED))
        assertEquals(listOf("Notes", 7, 1), listOf(widget.title, widget.getItemId().low, widget.getItemId().high))

        // RESIZE_NONE keeps the tile margins; half of the room left beside the scrollbar, at the
        // stored height, to the start.
        widget.applyProviderInfo(provider("Notes"))
        val (parent, view) = sized(widget)
        val margin = dimen(R.dimen.tile_horizontalMargin)
        assertEquals(margin, parent.marginStart)
        // For 50 percent the width is half the room left after both margins and the scrollbar:
        // with a margin of 16 and a scrollbar of 8, (1000 - 32 - 8) / 2 = 480.
        assertEquals(listOf((1000 - 2 * margin - dimen(R.dimen.scrollbar_width)) / 2, px(200), Gravity.START),
            listOf(view.width, view.height, view.gravity))

        // The row must already be in the table for the persist calls to update it.
        io { app.database.widgetDao().insert(row()) }
        // Setting bit 3 keeps the start-aligned bit, and the stored flags show both.
        widget.setFlag(3, true)
        widget.setUniformSize(px(120))
        io { widget.persistFlags(); widget.persistSize() }
        assertEquals(listOf("7 7 50 120 ${WidgetItem.FLAG_START_ALIGNED or 3} Notes"), stored())
    }

    @Test
    fun deferredViewShowsItsPlaceholderAndTilePreviewShowsItsPreview() {
        val deferred = app.homeHost.createView(activity, 9, null)
        assertTrue(deferred is DeferredWidgetView)
        // A view created without provider info is deferred and shows the placeholder background.
        assertEquals(R.drawable.box_rounded_widget_deferred, shadowOf(deferred.background).createdFromResId)
        // willNotDraw is false, so the placeholder is drawn.
        assertFalse(deferred.willNotDraw())
        val children = deferred.childCount
        deferred.updateAppWidget(RemoteViews(activity.packageName, R.layout.home_tile_badged))
        // While deferred, RemoteViews do not add children to the view.
        assertEquals(children, deferred.childCount)

        // The callbacks object overrides nothing, so only the preview's own views are checked.
        val preview = HomeTileWidgetPreview(app, object : PreviewCallbacks {}, FrameLayout(activity))
        fun shown() = preview.rootView.run {
            listOf(R.id.title, R.id.content_text_view).map { findViewById<TextView>(it)!!.text.toString() } +
                listOf(R.id.icon, R.id.secondary_icon_image_view).map { (findViewById<ImageView>(it)!!.drawable as ColorDrawable?)?.color }
        }
        preview.setPreview("Weather", "Sunny", ColorDrawable(1), ColorDrawable(2))
        assertEquals(listOf("Weather", "Sunny", 1, 2), shown())
        preview.clearPreview()
        // Clearing empties both texts and removes both drawables.
        assertEquals(listOf("", "", null, null), shown())
    }

    @Test
    fun sizeClampingAndFlagBits() {
        val widget = item(row(percent = 10, heightDp = 20, mode = AppWidgetProviderInfo.RESIZE_HORIZONTAL))
        val max = dimen(R.dimen.widget_max_resize_height)
        // Until the provider is known the lower bound is 0; the upper one is the max resize height.
        assertEquals(listOf(0, max), listOf(widget.clampHeight(-5), widget.clampHeight(100_000)))
        // The provider's minimum is raised to the min resize height or lowered to the max; the
        // minimum height reads the larger of it and the stored height, unless set uniformly.
        widget.applyProviderInfo(provider("Notes", minResizeHeight = 1))
        // A minResizeHeight of 1 is raised to the app's minimum resize height.
        assertEquals(dimen(R.dimen.widget_min_resize_height), widget.minimumHeight)
        widget.applyProviderInfo(provider("Notes", minResizeHeight = 100_000, minResizeWidth = 5000))
        // A minResizeHeight of 100000 is lowered to the maximum, and clamping then lifts 1 up to
        // that maximum, since the minimum and maximum now meet.
        assertEquals(listOf(max, max), listOf(widget.minimumHeight, widget.clampHeight(1)))
        widget.setUniformSize(px(30))
        // A uniform size overrides the provider's minimum and the stored height.
        assertEquals(px(30), widget.minimumHeight)

        // A minimum wider than the room is capped at the room; horizontal resizing has no margins.
        val (parent, view) = sized(widget)
        // The minResizeWidth of 5000 exceeds the room, so the width is 1000 minus the scrollbar,
        // with no start margin, and the view is centred.
        assertEquals(listOf(0, 1000 - dimen(R.dimen.scrollbar_width), Gravity.CENTER_HORIZONTAL),
            listOf(parent.marginStart, view.width, view.gravity))
        // Mode 2 is RESIZE_VERTICAL, which updateWidgetSize does not handle and rejects with a
        // SwitchCaseException.
        val other = item(row(mode = 2)).apply { applyProviderInfo(provider("Notes")) }
        assertThrows(SwitchCaseException::class.java) { sized(other) }

        // The low six bits are the plain flags; FLAG_START_ALIGNED (bit 6) is outside them.
        widget.setFlag(0b101, true)
        widget.setStartAligned(true)
        // hasFlag(0b111) is false because bit 1 is unset, so hasFlag needs every bit of its mask.
        assertFalse(widget.hasNoFlags() || widget.hasFlag(0b111))
        widget.clearFlags()
        // clearFlags clears only the plain bits and keeps the start-aligned one; an empty mask
        // counts as held.
        assertTrue(widget.hasNoFlags() && widget.hasFlag(WidgetItem.FLAG_START_ALIGNED) && widget.hasFlag(0))
        widget.setStartAligned(false)
        // setStartAligned(false) clears the bit that clearFlags kept.
        assertFalse(widget.hasFlag(WidgetItem.FLAG_START_ALIGNED))
    }
}
