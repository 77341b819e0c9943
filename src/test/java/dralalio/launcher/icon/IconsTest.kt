/*
 * Exercises the container's icon manager through a HomeActivity. It covers where an app's icon
 * comes from (a source given per call, the installed icon pack, or the system), and how icons are
 * sized, scaled and kept as PNG bytes in the app database. It also covers how a new adaptive shape
 * or a newly chosen pack rebuilds the stored icons. PackResources serves another package's
 * resources from in-memory text and colours, so that installPack can register an icon pack with
 * Robolectric's package manager. Later tests drive the edit-icon screen and the WorkManager upload
 * of a picked icon to the server held by TestLauncherApplication.
 */
package dralalio.launcher.icon

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.content.res.Resources
import android.content.res.XmlResourceParser
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RectShape
import android.util.Xml
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.work.BackoffPolicy
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import app.purchase.Apps
import app.purchase.Apps.await
import app.purchase.Apps.io
import app.purchase.IconCache
import app.purchase.RecordingLauncherApps
import dralalio.launcher.R
import dralalio.launcher.TestLauncherApplication
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.savesystem.CustomIcon
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.util.IconUploadScheduler
import java.io.StringReader
import java.lang.reflect.Proxy
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowPackageManager
import org.robolectric.util.ReflectionHelpers

/** Another package's resources: res/xml files from text, drawables of one colour each. */
class PackResources(base: Resources, private val xml: Map<String, String>, private val colours: Map<String, Int>) :
    Resources(base.assets, base.displayMetrics, base.configuration) {
    /**
     * Ids are positions in this list plus one: xml names first, then drawables. With installPack's
     * maps this gives appfilter 1, drawable 2, mail 3, green 4 and back 5, since mapOf keeps
     * insertion order.
     */
    private val names = xml.keys.map { "xml/$it" } + colours.keys.map { "drawable/$it" }
    /**
     * Strips the type prefix so that the lookups use the bare name. An id of 0, or one past the
     * list, throws IndexOutOfBoundsException instead of giving a default.
     */
    private fun name(id: Int) = names[id - 1].substringAfter('/')

    /**
     * An unknown type/name pair gives indexOf -1, so the result is 0, which is the value
     * Resources.getIdentifier uses for "not found".
     */
    override fun getIdentifier(name: String, type: String?, pkg: String?) = names.indexOf("$type/$name") + 1

    /**
     * The theme is ignored, and every drawable is a plain ColorDrawable. A name with no colour
     * throws NoSuchElementException from getValue.
     */
    override fun getDrawable(id: Int, theme: Theme?): Drawable = ColorDrawable(colours.getValue(name(id)))

    override fun getXml(id: Int): XmlResourceParser {
        // Each call parses the stored text with a fresh pull parser, so two readers of the same
        // file don't share a position.
        val parser = Xml.newPullParser().apply { setInput(StringReader(xml.getValue(name(id)))) }
        // The proxy forwards every XmlResourceParser call by name and parameter types to the pull
        // parser. close is answered with null and does nothing. A null args array, from a call
        // with no arguments, becomes an empty one. A method the parser's class lacks throws from
        // getMethod.
        return Proxy.newProxyInstance(javaClass.classLoader, arrayOf(XmlResourceParser::class.java)) { _, m, args ->
            if (m.name == "close") null else parser.javaClass.getMethod(m.name, *m.parameterTypes).invoke(parser, *(args ?: emptyArray()))
        } as XmlResourceParser
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingLauncherApps::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class IconsTest {
    /**
     * The activity is built and set up on first use. app, icons and size all go through it, so
     * touching any of them starts the activity.
     */
    private val controller by lazy { Robolectric.buildActivity(HomeActivity::class.java).setup() }
    private val activity get() = controller.get()
    private val app by lazy { LauncherApplication.getContainer(activity) }
    private val icons get() = app.iconManager
    /**
     * Icon side length in pixels. Icon bitmaps under test are expected to be size × size, so pixel
     * probes are given as fractions of it.
     */
    private val size get() = activity.resources.getDimensionPixelSize(R.dimen.app_icon_size)

    /**
     * Makes com.example.pack installed and resolvable under the themes intent. appfilter gives the
     * pack a blue icon back, a 0.5 scale and a red icon for the Mail component. The drawable file
     * lists category A with mail and green, and category B with back.
     */
    private fun installPack() {
        val pkg = "com.example.pack"
        val info = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = "Test Pack" }
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = info })
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent("org.adw.launcher.THEMES"), ResolveInfo().apply {
            nonLocalizedLabel = "Test Pack"
            activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main"; applicationInfo = info }
        })
        // PackResources is built from activity.resources, so installPack also starts the activity
        // if no test step has done so yet.
        ShadowPackageManager.resources[pkg] = PackResources(activity.resources, mapOf(
            "appfilter" to """<resources><iconback img1="back"/><scale factor="0.5"/>
                <item component="ComponentInfo{com.example.mail/com.example.mail.Main}" drawable="mail"/></resources>""",
            "drawable" to """<resources><category title="A"/><item drawable="mail"/><item drawable="green"/>
                <category title="B"/><item drawable="back"/></resources>"""),
            mapOf("mail" to Color.RED, "green" to Color.GREEN, "back" to Color.BLUE))
    }

    /**
     * Reads every app row off the main thread with io and decodes the saved icon bytes of the row
     * for pkg. single throws if no row, or more than one, has that package.
     */
    private fun stored(pkg: String): Bitmap = io { app.database.appDao().getAll() }.single { it.packageName == pkg }.icon
        .let { BitmapFactory.decodeByteArray(it, 0, it.size) }

    private fun item(pkg: String) = app.appsProvider.items.single { it.appPackage() == pkg }

    private fun texts() = Apps.texts(activity).map { it.text.toString() }

    /**
     * A ShapeDrawable is used because, unlike a ColorDrawable, it can carry an intrinsic size, and
     * the aspect-ratio checks depend on that size.
     */
    private fun solid(colour: Int, w: Int, h: Int) =
        ShapeDrawable(RectShape()).apply { intrinsicWidth = w; intrinsicHeight = h; paint.color = colour }

    @Test
    fun anIconComesFromTheAppsSourceThenThePackThenTheSystemSquaredToTheIconSize() {
        installPack()
        Apps.install("com.example.mail", "Mail")
        val info = Apps.launcherApps.getActivityList("com.example.mail", Apps.me).single()
        val pack = icons.loadIconPack("com.example.pack")!!
        // Loads Mail's icon with a fresh IconCache, the pack and the given source, with the last
        // flag false. It asserts the bitmap is size square and returns the centre pixel.
        fun centre(source: IconSource?) = icons.loadIcon(info, IconCache(), pack, source, false)!!.bitmap
            .also { assertEquals(size, it.width); assertEquals(size, it.height) }.getPixel(size / 2, size / 2)
        // An explicit drawable source wins over the pack's red mail entry.
        assertEquals(Color.GREEN, centre(DrawableSource(ColorDrawable(Color.GREEN))))
        // With no source, or the pack named as the source, the pack's mail drawable is used.
        assertEquals(Color.RED, centre(null))
        assertEquals(Color.RED, centre(IconPackSource("com.example.pack")))
        // NoIconSource skips the pack. The result must equal loading with no pack and the last
        // flag true.
        val system = centre(NoIconSource)
        assertNotEquals(Color.RED, system)
        assertEquals(system, icons.loadIcon(info, IconCache(), null, null, true)!!.bitmap.getPixel(size / 2, size / 2))
    }

    @Test
    fun sizeTypesClosestDensityAndAspectRatioScaling() {
        val dp = activity.resources.displayMetrics.density
        // Per the assertions, size type 6 maps to 64 dp and -1 maps to 36 dp. Both are truncated
        // to whole pixels.
        icons.iconSizeType = 6
        assertEquals((64 * dp).toInt(), icons.iconSize)
        icons.iconSizeType = -1
        assertEquals((36 * dp).toInt(), icons.iconSize)
        val view = View(activity).apply { layoutParams = FrameLayout.LayoutParams(1, 1) }
        icons.applyCompactSize(view)
        // The compact size is 0.9167 of the icon size, truncated. For example, 126 px gives 115.
        assertEquals((icons.iconSize * 0.9167).toInt(), view.layoutParams.width)
        // Icon pixel sizes map to density buckets as listed: 1 gives 120, 48 gives 160, 96 gives
        // 320, 100 gives 480, and 192 or more gives 640.
        assertEquals(listOf(120, 160, 320, 480, 640, 640), listOf(1, 48, 96, 100, 192, 500).map(IconManager::getClosestDensity))

        // A 40×20 drawable is fitted to the width and centred vertically, so it spans rows size/4
        // to 3·size/4. Row 1 is empty, while the centre and a row just inside the lower edge are
        // red.
        val wide = icons.createBadgedIcon(solid(Color.RED, 40, 20), null, false).bitmap
        assertEquals(listOf(0, Color.RED, Color.RED), listOf(1, size / 2, size * 3 / 4 - 2).map { wide.getPixel(size / 2, it) })
        // A 20×40 drawable is fitted to the height, so it spans columns size/4 to 3·size/4.
        // Columns 1 and size-2 stay empty.
        val tall = icons.createBadgedIcon(solid(Color.RED, 20, 40), null, false).bitmap
        assertEquals(listOf(0, Color.RED, 0), listOf(1, size / 2, size - 2).map { tall.getPixel(it, size / 2) })
        // Scaled, a full square shrinks to the circle's area (about 0.81) and its corners stay clear.
        val scaled = icons.createBadgedIcon(solid(Color.RED, 20, 20), null).bitmap
        // On the diagonal, the probe at size/20 lies at the edge of a square shrunk to 0.9 of each
        // side and must be clear. The probe at size/5 is well inside and must be red.
        assertEquals(listOf(0, Color.RED), listOf(size / 20, size / 5).map { scaled.getPixel(it, it) })
    }

    @Test
    fun iconBytesArePngAndDecodeBack() {
        val bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.CYAN) }
        val bytes = IconManager.bitmapToBytes(bitmap)!!
        // The bytes must begin with the PNG signature, so the stored format is PNG.
        assertArrayEquals(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte()), bytes.copyOf(4))
        assertEquals(Color.CYAN, IconManager.decodeIconBytes(bytes)!!.bitmap.getPixel(2, 2))
        // Null bytes give null instead of throwing.
        assertNull(IconManager.decodeIconBytes(null))
    }

    @Test
    fun aChangedIconShapeRebuildsTheIconsOnceAndStoresTheShape() {
        Apps.install("com.example.mail", "Mail")
        // Waits until the provider lists the installed app and the manager has recorded a shape
        // path in preferences.
        await { app.appsProvider.items.size == 1 }
        val key = "dralalio.launcher.key.ADAPTIVE_ICON_SHAPE_PATH"
        await { app.preferences.getString(key, null) != null }
        val shape = app.preferences.getString(key, null)
        // A different saved path, together with the row reset through Apps.row, makes the stored
        // shape stale, so the next call must rebuild the icons.
        app.preferences.edit().putString(key, "M0 0Z").commit()
        io { app.database.appDao().save(app.database.appDao().getAll().single().let { Apps.row(it.id, "com.example.mail", "Mail") }) }
        icons.reinitializeIconsIfAdaptiveShapeChanged(app)
        // The rebuild writes the current shape back, and the row gets its icon bytes again.
        await { app.preferences.getString(key, null) == shape }
        assertTrue(stored("com.example.mail").width > 0)
        // Resets the row again, but this time the shape in preferences is already current.
        io { app.database.appDao().save(Apps.row(1, "com.example.mail", "Mail")) }
        icons.reinitializeIconsIfAdaptiveShapeChanged(app)
        Apps.await { true }
        // With the shape unchanged, the second call must leave the emptied icon bytes alone.
        assertEquals(0, io { app.database.appDao().getAll() }.single().icon.size)
    }

    @Test
    fun choosingAPackWritesItAndReloadsTheIconsAnUnlistedAppIsRestyledAndTheDotsNeedNoPackage() {
        Apps.install("com.example.mail", "Mail")
        Apps.install("com.example.notes", "Notes")
        installPack()
        await { app.appsProvider.items.size == 2 }
        // The picker lists "System icons", "Dots" and every installed pack by its label.
        app.dialogManager().showDialog(iconPackPicker(app))
        await { texts().containsAll(listOf("Icon pack", "System icons", "Dots", "Test Pack")) }
        Apps.tap(activity, "Test Pack")
        // Checked right after the tap, so the pack's package and label are written before any icon
        // is rebuilt.
        assertEquals("com.example.pack", app.preferences.getString("dralalio.launcher.key.ICON_PACK_PACKAGE", null))
        assertEquals("Test Pack", app.preferences.getString("dralalio.launcher.key.ICON_PACK_LABEL", null))
        // The icon rebuild runs asynchronously. Mail's centre turns the pack's red once it has
        // run.
        await { stored("com.example.mail").getPixel(size / 2, size / 2) == Color.RED }
        // Notes is not in the pack: its own icon, halved onto the pack's blue back.
        await { stored("com.example.notes").getPixel(size / 5, size / 5) == Color.BLUE }

        // "~dots~" names the dots style. No installed package stands behind it.
        icons.applyIconPack(app, IconPackInfo("~dots~", "Dots"))
        await { stored("com.example.mail").getPixel(size / 2, size / 2) != Color.RED }
        // The dot has a clear corner and an opaque centre. The pixel two-fifths across matches the
        // centre, so the dot is one flat colour.
        val dot = stored("com.example.mail")
        // A dot of one colour: the system icon's.
        assertEquals(0, dot.getPixel(size / 10, size / 10))
        assertEquals(0xFF, Color.alpha(dot.getPixel(size / 2, size / 2)))
        assertEquals(dot.getPixel(size / 2, size / 2), dot.getPixel(size * 2 / 5, size / 2))
    }

    @Test
    fun editIconOnAnAppsLongPressShowsThePacksIconsInCellsAndThePickedOneStaysOnTheRowAfterARestart() {
        Apps.install("com.example.notes", "Notes", notify = true)
        installPack()
        // A long press on the Notes row offers "Edit icon". The next screen lists the packs under
        // a title that joins "Edit icon" and the app's label.
        Apps.appRow(activity, "Notes").performLongClick()
        Apps.tap(activity, "Edit icon")
        await { texts().containsAll(listOf("Edit icon · Notes", "Test Pack")) }
        Apps.tap(activity, "Test Pack")
        val screen = app.pageListController.state as SelectCustomIconScreen
        assertEquals("Edit icon · Notes", screen.title)
        // The pack's first group, in cells of a grid; paused, the screen loads no icon, resumed it does.
        controller.pause()
        val list = activity.findViewById<RecyclerView>(R.id.list)
        fun cells() = (0 until list.childCount).map { (list.getChildAt(it) as ImageView).drawable as ColorDrawable? }
        // Two cells: category A's mail and green. Category B is not shown first.
        await { list.layoutManager is GridLayoutManager && cells().size == 2 }
        // The short sleep gives any loader time to run, so the null cells show that loading waits
        // for resume and is not merely late.
        Thread.sleep(100)
        assertEquals(listOf(null, null), cells())
        controller.resume()
        // After resuming, the cells fill in pack order: red, then green.
        await { cells().map { it?.color } == listOf(Color.RED, Color.GREEN) }

        // Picking the second cell chooses "green". Going back returns to home, where the row must
        // show it.
        list.getChildAt(1).performClick()
        @Suppress("DEPRECATION") activity.onBackPressed()
        fun shown(home: HomeActivity) = (Apps.appRow(home, "Notes").findViewById<ImageView>(R.id.icon).drawable as BitmapDrawable?)
            ?.bitmap?.getPixel(size / 2, size / 2)
        await { shown(activity) == Color.GREEN }
        val notes = item("com.example.notes")
        // The pick is stored as a custom-icon row that names the pack package and the resource,
        // not as a bitmap.
        val row = io { app.database.customIconDao().get(notes.getItemId().low, 0, "") }!!
        assertEquals(listOf("com.example.pack", "green"), listOf(row.iconPackPackageName, row.iconResourceName))
        // The selection notifier's latest change carries the Notes item.
        assertEquals(notes, app.iconSelectionNotifier.changes.value!!.app)

        // onCreate runs again and a new activity is built, so the green icon must come from what
        // was saved, not from the first activity's views.
        activity.application.onCreate()
        val again = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        await { shown(again) == Color.GREEN }
    }

    @Test
    @Config(qualifiers = "w60dp")
    fun editIconOnAWindowNarrowerThanACellShowsOneColumn() {
        Apps.install("com.example.notes", "Notes", notify = true)
        installPack()
        Apps.appRow(activity, "Notes").performLongClick()
        Apps.tap(activity, "Edit icon")
        await { texts().contains("Test Pack") }
        Apps.tap(activity, "Test Pack")
        // At 60 dp wide, the grid must still have one column, not zero.
        assertEquals(1, (activity.findViewById<RecyclerView>(R.id.list).layoutManager as GridLayoutManager).spanCount)
    }

    @Test
    fun theUploadIsOneUniqueWorkWithItsConstraintsDelayAndBackoffAndTheOneTimeVariantReplacesIt() {
        Apps.install("com.example.notes", "Notes")
        await { app.appsProvider.items.size == 1 }
        val dao = app.database.customIconDao()
        // A saved, not yet uploaded pick for Notes gives the upload work something to send.
        io { dao.save(CustomIcon(item("com.example.notes").getItemId().low, 0, 0, "com.example.pack", "green", null, 0, "", 0, 1)) }
        // Clearing WorkManagerImpl's static instances makes getInstance build a fresh instance for
        // this test, instead of reusing one left by an earlier test.
        ReflectionHelpers.setStaticField(WorkManagerImpl::class.java, "sDelegatedInstance", null)
        ReflectionHelpers.setStaticField(WorkManagerImpl::class.java, "sDefaultInstance", null)
        val work = WorkManager.getInstance(activity) as WorkManagerImpl
        // Both the default and the one-time enqueue use the unique name
        // "CustomIconUploadWork.OneTime".
        fun infos() = work.getWorkInfosForUniqueWork("CustomIconUploadWork.OneTime").get()
        fun spec(info: WorkInfo) = io { work.workDatabase.workSpecDao().getWorkSpec(info.id.toString())!! }
        IconUploadScheduler.enqueue(activity)
        // The default work waits 8 hours and needs an unmetered network, charging and a battery
        // that isn't low. It backs off exponentially from 5 minutes.
        val queued = spec(infos().single())
        assertEquals(TimeUnit.HOURS.toMillis(8), queued.initialDelay)
        assertEquals(NetworkType.UNMETERED, queued.constraints.requiredNetworkType)
        assertTrue(queued.constraints.requiresCharging() && queued.constraints.requiresBatteryNotLow())
        assertEquals(BackoffPolicy.EXPONENTIAL to TimeUnit.MINUTES.toMillis(5), queued.backoffPolicy to queued.backoffDelayDuration)

        IconUploadScheduler.enqueue(activity, oneTime = true)
        // The earlier work is cancelled and a new one with a new id takes its place under the same
        // name.
        val now = infos().single { it.state != WorkInfo.State.CANCELLED }
        assertNotEquals(queued.id, now.id.toString())
        val spec = spec(now)
        // The one-time variant has no delay and no network constraint, so it runs straight away in
        // the test.
        assertEquals(0L, spec.initialDelay)
        assertEquals(NetworkType.NOT_REQUIRED, spec.constraints.requiredNetworkType)
        // Waits until the replacement work has succeeded before checking what reached the server.
        await { infos().single { it.id == now.id }.state == WorkInfo.State.SUCCEEDED }
        // The pick went to the app's server stand-in and is marked uploaded.
        val sent = (activity.application as TestLauncherApplication).server.requests.single { it.startsWith("/api/custom-icons") }
        // The request body carries the app's package and the picked resource name as JSON fields.
        assertTrue(sent.contains("\"package\":\"com.example.notes\"") && sent.contains("\"icon\":\"green\""))
        // After the upload, no pick is left marked as not uploaded.
        assertTrue(io { dao.notUploaded() }.isEmpty())
    }
}
