/*
 * Fakes app installs and removals in Robolectric's package manager and LauncherApps shadow. It
 * builds the database rows and records that items wrap, and it lets tests wait for the launcher by
 * idling the main looper. RecordingLauncherApps logs the LauncherApps calls that would leave the
 * process: starts for other profiles and the app-details screen. GlyphPaint reports every glyph as
 * present so labels survive. The view helpers walk the content view to find shown texts and
 * home-list rows, scrolling the list as needed.
 */
package app.purchase

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.IncrementalStatesInfo
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherActivityInfoInternal
import android.content.pm.LauncherApps
import android.content.pm.PackageInfo
import android.graphics.Paint
import android.graphics.Rect
import android.os.Bundle
import android.os.Looper
import android.os.Process
import android.os.UserHandle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.common.collect.Multimap
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.savesystem.App
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLauncherApps
import org.robolectric.shadows.ShadowPaint
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** Installs apps through Robolectric's package manager and launcher apps, and waits for the program. */
object Apps {
    private val context: Context get() = RuntimeEnvironment.getApplication()
    /**
     * The process's own user. Records default to it, and other handles send launches through
     * LauncherApps.
     */
    val me: UserHandle = Process.myUserHandle()
    val launcherApps: LauncherApps get() = context.getSystemService(LauncherApps::class.java)
    /**
     * Only valid in tests that list RecordingLauncherApps in their Config shadows; otherwise the
     * extracted shadow is another type.
     */
    val shadow: RecordingLauncherApps get() = Shadow.extract(launcherApps)

    /** Installs [pkg] with one launchable activity, updated at 1000; [notify] tells the launcher apps' callbacks. */
    fun install(pkg: String, label: String, notify: Boolean = false) {
        // One ApplicationInfo is shared by the activity and the package, so both report the same
        // package.
        val app = ApplicationInfo().apply { packageName = pkg }
        val activity = ActivityInfo().apply {
            packageName = pkg; name = "$pkg.Main"; applicationInfo = app; nonLocalizedLabel = label; exported = true
        }
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            // lastUpdateTime 1000 matches the update time that row stores.
            packageName = pkg; applicationInfo = app; activities = arrayOf(activity); lastUpdateTime = 1000
        })
        // The LauncherActivityInfo constructor is called by reflection, wrapping the activity and
        // the current user.
        val info = ReflectionHelpers.callConstructor(LauncherActivityInfo::class.java,
            ClassParameter.from(Context::class.java, context),
            ClassParameter.from(LauncherActivityInfoInternal::class.java,
                LauncherActivityInfoInternal(activity, IncrementalStatesInfo(false, 1f, 0), me)))
        // The activity now shows up in LauncherApps' list for me. Without notify, only the next
        // full load sees it.
        shadow.addActivity(me, info)
        if (notify) shadow.notifyPackageAdded(pkg)
    }

    fun remove(pkg: String) {
        // The shadow's static activity list is edited by reflection, dropping every activity of
        // pkg for all users. The package is then removed, and removal always notifies the
        // callbacks.
        ReflectionHelpers.getStaticField<Multimap<UserHandle, LauncherActivityInfo>>(ShadowLauncherApps::class.java, "activityList")
            .values().removeIf { it.componentName.packageName == pkg }
        shadowOf(context.packageManager).removePackage(pkg)
        shadow.notifyPackageRemoved(pkg)
    }

    /**
     * Class name and update time match what install registers. The sort name comes from
     * AppLoader.normalize, as a loaded app's would.
     */
    fun row(id: Int, pkg: String, label: String = pkg, flags: Int = 0, usage: Int = 0, icon: ByteArray = ByteArray(0)) =
        App(id, pkg, "$pkg.Main", 0, flags, icon, 0, 0, 0, 0, 1000, label, AppLoader.normalize(label), 0, 0, usage, 0)

    fun record(row: App, user: UserHandle = me, lastLaunch: Long = 0) = AppRecord(row, user, lastLaunch)

    /**
     * Blocks the calling thread until block has run on the IO dispatcher, so DAO calls can be made
     * from the main thread.
     */
    fun <T> io(block: () -> T): T = runBlocking(Dispatchers.IO) { block() }

    /** Runs the main looper until [done], while the IO threads work. */
    fun await(done: () -> Boolean) {
        // At most 400 rounds with a 10 ms sleep each, so about four seconds plus idling before the
        // test fails. The check runs after each idle, so main-thread work posted by IO threads has
        // been handled.
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

    /**
     * A depth-first list of root and all its descendants, parents before children.
     */
    fun views(root: View): List<View> = listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /** The texts the activity shows, dialogs' too. */
    fun texts(activity: Activity) = views(activity.findViewById(android.R.id.content)).filterIsInstance<TextView>().filter { it.isShown }

    /** Taps the last shown text that reads [text]. */
    fun tap(activity: Activity, text: String) = texts(activity).last { it.text.toString() == text }.performClick()

    /** The view of the first row of the home list that [matches], scrolled into sight. */
    fun rowView(activity: Activity, matches: (ItemTouchInfo) -> Boolean): View {
        val list = activity.findViewById<RecyclerView>(R.id.list)
        var view: View? = null
        await {
            val i = LauncherApplication.getContainer(activity).pageListController.itemList.items.indexOfFirst(matches)
            // Scrolling makes the list bind a holder for that position. The lookup then retries
            // until one exists, since layout happens on the looper.
            if (i >= 0) list.scrollToPosition(i)
            view = list.findViewHolderForAdapterPosition(i)?.itemView
            i >= 0 && view != null
        }
        return view!!
    }

    /**
     * Matches home-list rows whose model title equals title; rows of other types never match.
     */
    fun appRow(activity: Activity, title: String) = rowView(activity) { (it as? BaseListItem)?.model?.title == title }
}

/** Records what goes through LauncherApps to other profiles and to the app-details screen. */
@Implements(LauncherApps::class)
class RecordingLauncherApps : ShadowLauncherApps() {
    /**
     * Both lists grow in call order and are never cleared; a new shadow comes with each test.
     */
    val started = ArrayList<Pair<ComponentName, UserHandle>>()
    val details = ArrayList<Pair<ComponentName, UserHandle>>()

    @Implementation
    fun startMainActivity(component: ComponentName, user: UserHandle, bounds: Rect?, options: Bundle?) {
        // Only records; no activity is started.
        started += component to user
    }

    @Implementation
    override fun startAppDetailsActivity(component: ComponentName, user: UserHandle, bounds: Rect, options: Bundle?) {
        details += component to user
    }
}

/** Robolectric's paint has no glyphs, and LauncherApps would trim every label away. */
@Implements(Paint::class)
class GlyphPaint : ShadowPaint() {
    @Implementation
    fun hasGlyph(string: String) = true
}
