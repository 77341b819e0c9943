/*
 * Checks the launcher's font handling under Robolectric with native graphics: the font sheet's
 * rows, removing and choosing fonts, moving a legacy font file, importing through a document
 * request, and the count and size limits on the fonts folder. FileProvider answers name and size
 * queries for content URIs that carry a file path. import() pairs it with a registered input
 * stream, so the controller's onActivityResult reads a real file. paid() records a purchase in the
 * test application's store and waits for the billing manager to see it. row() and home() poll the
 * view tree because the sheet and the home fill their views off the main thread.
 */
package dralalio.launcher.text

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.Typeface
import android.net.Uri
import android.os.Looper
import android.provider.OpenableColumns
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import common.FontResources
import app.purchase.Apps
import app.purchase.Apps.await
import app.purchase.RecordingLauncherApps
import app.purchase.BillingManager
import dralalio.launcher.R
import dralalio.launcher.TestLauncherApplication
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.ui.HomeActivity
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** Tells a file's name and size by its path, as a document provider would. */
class FileProvider : ContentProvider() {
    /**
     * The URI's path is an absolute file path, as import() builds it.
     */
    private fun file(uri: Uri) = File(uri.path!!)
    override fun onCreate() = true
    /**
     * Returns one row with the file's name and length, whatever projection or selection is asked
     * for.
     */
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(file(uri).name, file(uri).length())) }
    override fun getType(uri: Uri) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
}

/**
 * Native graphics lets Typeface load the real .ttf file used below.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [RecordingLauncherApps::class])
class FontsTest {
    /**
     * First use builds and resumes the home. app reads the container through this activity, so
     * touching it also starts the home.
     */
    private val activity by lazy { Robolectric.buildActivity(HomeActivity::class.java).setup().get() }
    private val app by lazy { LauncherApplication.getContainer(activity) }
    private val prefs get() = app.preferences
    /**
     * The folder where imported fonts are kept.
     */
    private val fonts get() = File(activity.filesDir, "fonts")
    /**
     * A real font file from the project's resources, read relative to the module directory.
     */
    private val font = File("src/main/res/font/work_sans.ttf")
    private fun res(id: Int) = FontResources.getFont(activity, id)
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    /**
     * Flattens the view tree of the container's current activity, root first.
     */
    private fun views(root: View = app.activity!!.findViewById(android.R.id.content)): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /** The row showing [text], once the sheet (filled off the main thread) shows it. */
    private fun row(text: String): TextView {
        // Tries up to 200 times. Each try idles two seconds of looper time and sleeps 10 real
        // milliseconds so background work can finish. lastOrNull with isShown picks the visible
        // copy when a text appears more than once.
        repeat(200) {
            idle()
            views().filterIsInstance<TextView>().lastOrNull { it.isShown && it.text.startsWith(text) }?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("no row $text")
    }

    /** Pro, bought through the store stand-in by the test's own call. */
    private fun paid(): CustomFontController {
        (activity.application as TestLauncherApplication).store.recordPurchase(activity.packageName, BillingManager.SKU_IAP, "inapp")
        // connect() lets the billing manager see the recorded purchase, and await blocks until it
        // reports Pro.
        app.billingManager.connect()
        await { app.billingManager.isProPurchased() }
        return app.fontController
    }

    private fun import(controller: CustomFontController, file: File): Boolean {
        // Registers FileProvider for the files.test authority used by the URI below.
        Robolectric.setupContentProvider(FileProvider::class.java, "files.test")
        val uri = Uri.parse("content://files.test${file.absolutePath}")
        // The content resolver serves the file's bytes for that URI.
        shadowOf(app.context.contentResolver).registerInputStream(uri, file.inputStream())
        val data = Intent().setData(uri)
        // Resetting here means only a toast from this import counts.
        ShadowToast.reset()
        // 5404 is the request code the sheet's document request uses, as the refused-import test
        // checks.
        controller.onActivityResult(activity, 5404, Activity.RESULT_OK, data)
        // Success is judged only by the absence of the invalid-font toast.
        return ShadowToast.getTextOfLatestToast() != activity.getString(R.string.error_font_invalid)
    }

    private fun file(name: String, size: Int, age: Long) = File(fonts, name).apply {
        // Fills the file with zeros and backdates it by age milliseconds, so a larger age makes an
        // older file.
        writeBytes(ByteArray(size)); setLastModified(System.currentTimeMillis() - age)
    }

    /** The typefaces of the home's clock and date, and of its [texts] (an app's title, the tip), once the home shows them. */
    private fun home(vararg texts: String): List<Typeface> {
        val shown = { text: String -> views().filterIsInstance<TextView>().firstOrNull { it.text.startsWith(text) } }
        // Waits until every text is on screen.
        await { texts.all { shown(it) != null } }
        // Returns the clock and date typefaces first, then one for each text in order.
        return listOf(R.id.clock, R.id.date).map { app.activity!!.findViewById<TextView>(it).typeface } + texts.map { shown(it)!!.typeface }
    }

    @Test
    fun theSheetListsTheFontsAndAChoiceShowsInTheHomesTextRoles() {
        fonts.mkdirs()
        // MyFont.ttf in the folder appears as the My Font row.
        font.copyTo(File(fonts, "MyFont.ttf"))
        Apps.install("com.example.mail", "Mail", notify = true)
        val fonts = app.fontController
        // The home's clock and app titles take the bold role, its date the plain one, the tip the accent one.
        assertEquals(listOf(R.font.work_sans_medium, R.font.work_sans, R.font.work_sans_medium, R.font.josefin_sans).map(::res),
            home("Mail", "Your most used"))
        fonts.showFontDialog(app)
        idle()
        // Each row must appear, since row() throws when one does not.
        listOf("Font", "System font", "Default\nPrimary font: Work Sans", "Signature\nPrimary font: Josefin Sans", "My Font",
            "Long-press a font to remove it", "Add custom font").forEach { row(it) }
        row("My Font").performLongClick()
        idle()
        // A long press deletes the font file and removes its row.
        assertFalse(File(this.fonts, "MyFont.ttf").exists())
        assertTrue(views().none { it is TextView && it.isShown && it.text == "My Font" })

        row("Signature").performClick()
        // Signature is stored as font type 3, and the home then shows Josefin Sans on its clock
        // and titles.
        assertEquals(3, prefs.getInt("dralalio.launcher.key.FONT_TYPE", -1))
        assertEquals(listOf(R.font.josefin_sans, R.font.work_sans, R.font.josefin_sans).map(::res), home("Mail"))
    }

    @Test
    fun theLegacyFontFileMovesIntoTheFontsFolder() {
        // The legacy file name, together with its display name in the old CUSTOM_FONT_NAME key.
        font.copyTo(File(activity.filesDir, "launcher_font.ttf"))
        prefs.edit().putString("dralalio.launcher.key.CUSTOM_FONT_NAME", "Old").commit()
        paid()
        // Moved when a controller is made (at start): a second one, under the program's licence.
        CustomFontController(app.context, prefs, app.launcherStorage, app.activityHost)
        assertTrue(File(fonts, "Old.ttf").exists())
        assertFalse(File(activity.filesDir, "launcher_font.ttf").exists())
        assertEquals("Old.ttf", prefs.getString("dralalio.launcher.key.CUSTOM_FONT_FILE_NAME", null))
        // Font type 1 selects the moved custom font.
        assertEquals(1, prefs.getInt("dralalio.launcher.key.FONT_TYPE", -1))
        // The old key is removed once the file has moved.
        assertFalse(prefs.contains("dralalio.launcher.key.CUSTOM_FONT_NAME"))
    }

    @Test
    fun importingAsksForADocumentAndWithoutProIsRefused() {
        app.fontController.showFontDialog(app)
        idle()
        row("Add custom font").performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT to 5404, request.intent.action to request.requestCode)
        assertFalse(import(app.fontController, font))
        assertTrue(fonts.listFiles().isNullOrEmpty())
        // Reading back the default 2 shows that FONT_TYPE was never written.
        assertEquals(2, prefs.getInt("dralalio.launcher.key.FONT_TYPE", 2))
    }

    @Test
    fun withProAValidFontIsKeptWithinTheCacheLimitsOldestFirstAndHybridModeToggles() {
        Apps.install("com.example.mail", "Mail", notify = true)
        val controller = paid()
        val bad = File(activity.cacheDir, "Bad.ttf").apply { writeText("not a font") }
        // Text that is not a font is refused and never copied into the folder.
        assertFalse(import(controller, bad))
        assertFalse(File(fonts, "Bad.ttf").exists())

        fonts.mkdirs()
        (0..9).forEach { file("f$it.ttf", 1000, 10_000L - it) }
        assertTrue(import(controller, font))
        assertEquals(1, prefs.getInt("dralalio.launcher.key.FONT_TYPE", -1))
        assertEquals("work_sans.ttf", prefs.getString("dralalio.launcher.key.CUSTOM_FONT_FILE_NAME", null))
        // Ten others are one too many: the oldest goes.
        assertEquals((1..9).map { "f$it.ttf" } + "work_sans.ttf", fonts.list()!!.sorted())
        // Nine others past 4 MB together: the oldest goes again.
        File(fonts, "f9.ttf").delete()
        // f1 is rewritten to 3,990,000 bytes and aged 20 seconds, so it becomes both the biggest
        // and the oldest file.
        file("f1.ttf", 3_990_000, 20_000)
        // A copy under another name, so the import adds a second file instead of replacing
        // work_sans.ttf.
        val other = File(activity.cacheDir, "Other.ttf").also { font.copyTo(it) }
        assertTrue(import(controller, other))
        assertFalse(File(fonts, "f1.ttf").exists())
        // Nine files remain: f2 to f8, work_sans.ttf and Other.ttf.
        assertEquals(9, fonts.list()!!.size)

        // Hybrid mode (on at first): the home's clock and titles show the font, its date keeps Work Sans;
        // tapping the current font turns it off.
        val custom = controller.fontSet.defaultTypeface
        // The custom typeface differs from the bundled bold one, so the comparisons below show
        // which font each view uses.
        assertNotSame(res(R.font.work_sans_medium), custom)
        assertEquals(listOf(custom, res(R.font.work_sans), custom), home("Mail"))
        controller.showFontDialog(app)
        idle()
        row("Other\nHybrid mode: on").performClick()
        assertFalse(prefs.getBoolean("dralalio.launcher.key.CUSTOM_FONT_USE_HYBRID_MODE", true))
        // With hybrid off, the date (element 1) takes the custom typeface too.
        assertSame(controller.fontSet.defaultTypeface, home("Mail")[1])
    }
}
