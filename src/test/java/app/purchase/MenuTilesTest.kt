/*
 * Binds each ActionTile into a holder inflated from the action tile layout, clicks it, and checks
 * the title, dialog, toast, log or preference that follows. The activity is built lazily, so a
 * test can store data before anything loads; dialog waits for a title, reads the title and
 * message, closes the dialog with a button and checks that it is gone.
 */
package app.purchase

import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import app.purchase.ActionTile.ActionType
import app.purchase.Apps.await
import app.purchase.Apps.io
import app.purchase.Apps.row
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.ui.HomeActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingLauncherApps::class, GlyphPaint::class])
class MenuTilesTest {
    /**
     * Built on first use. In hiddenAppsAreListedAndLogged that first use comes after the saved row
     * and the installs.
     */
    private val activity by lazy { Robolectric.buildActivity(HomeActivity::class.java).setup().get() }
    private val app = LauncherApplication.getContainer(RuntimeEnvironment.getApplication())

    /**
     * The view is inflated with no parent, so it is never attached to the activity's window.
     */
    private fun holder() = TileAdapter.ActionViewHolder(LayoutInflater.from(activity).inflate(R.layout.tile_action, null))

    /**
     * The await after the click lets the tile's work finish before the caller looks for a dialog.
     */
    private fun click(type: ActionType): View {
        val holder = holder()
        ActionTile(app, type).bindItem(holder)
        holder.itemView.performClick()
        await { true }
        return holder.itemView
    }

    /**
     * Returns null when the view is not present, which is how dialog tells that a dialog has
     * opened or closed.
     */
    private fun text(id: Int) = activity.findViewById<TextView>(id)?.text?.toString()

    /** Reads the open dialog's title and message, then closes it with [button]. */
    private fun dialog(button: Int = R.id.dialog_positive): List<String?> {
        await { text(R.id.dialog_title) != null }
        val shown = listOf(text(R.id.dialog_title), text(R.id.dialog_message))
        activity.findViewById<View>(button).performClick()
        // Two seconds of looper time let the dismissal finish before the title is checked to be
        // gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertNull(text(R.id.dialog_title))
        return shown
    }

    @Test
    fun eachActionTileShowsItsTitleAndIcon() {
        // Goes through every enum value in order, checking that each gets an icon and a hidden
        // content view.
        val titles = ActionType.values().map { type ->
            val holder = holder()
            ActionTile(app, type).bindItem(holder)
            assertNotNull(holder.iconView!!.drawable)
            assertEquals(View.GONE, holder.content.visibility)
            holder.titleView!!.text.toString()
        }
        // Eight titles, one per enum value, in enum order.
        assertEquals(listOf("Settings", "Hidden apps", "Stream", "Upgrade to Pro", "Select favorites",
            "Pro version required", "Edit", "Edit search shortcuts"), titles)
        assertThrows(IllegalArgumentException::class.java) {
            // A plain ItemViewHolder is not the action holder, and binding the tile to it throws.
            ActionTile(app, ActionType.SETTINGS).bindItem(TileAdapter.ItemViewHolder(View(activity)))
        }
    }

    @Test
    fun hiddenAppsAreListedAndLogged() {
        // Stored before the first load runs, which keeps the row's flags.
        val apps = app.database.appDao()
        // Secret's row is saved with flags 0x100 and Mail gets none; only Secret is expected in
        // the hidden apps dialog.
        io { apps.save(row(1, "com.example.secret", "Secret", flags = 0x100)) }
        Apps.install("com.example.secret", "Secret")
        Apps.install("com.example.mail", "Mail")
        await { app.appsProvider.items.size == 2 }
        click(ActionType.HIDDEN_APPS)
        assertEquals(listOf("Hidden apps", "Secret"), dialog())
        // The last message under the Analytics log tag names the tile that was opened.
        assertEquals("menu_open_hidden_apps", ShadowLog.getLogsForTag("Analytics").last().msg)
    }

    @Test
    fun streamAndMediaTilesDoTheirPart() {
        click(ActionType.STREAM)
        // With an empty Post table, the dialog shows the empty message.
        assertEquals(listOf("Stream", "No posts yet"), dialog())
        val db = app.database.openHelper
        // The row is written with raw SQL on the database connection, and the next open shows its
        // title.
        io { db.writableDatabase.execSQL("INSERT INTO Post (id, title, type, timestamp, flags) VALUES (1, 'Polls are here', 'news', 5, 0)") }
        click(ActionType.STREAM)
        assertEquals(listOf("Stream", "Polls are here"), dialog())

        click(ActionType.MEDIA_EDIT)
        // Closing with the neutral button is expected to turn SHOW_MEDIA_PLAYER off; the default
        // passed is true, so the false was written.
        assertEquals(listOf("Media player", "Show the playing media on the home screen"), dialog(R.id.dialog_neutral))
        assertFalse(app.preferences.getBoolean("dralalio.launcher.key.SHOW_MEDIA_PLAYER", true))

        click(ActionType.MEDIA_PRO_REQUIRED)
        assertEquals("Pro version required", ShadowToast.getTextOfLatestToast())
    }
}
