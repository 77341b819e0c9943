package dralalio.launcher.icon

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.lifecycle.MutableLiveData
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.purchase.AppInfo
import app.purchase.AppLoader
import app.purchase.BillingManager
import app.purchase.ButtonState
import app.purchase.ItemTouchInfo
import app.purchase.TileAdapter
import dralalio.launcher.R
import dralalio.launcher.core.AppContainer
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.core.TaskQueue
import dralalio.launcher.dialog.BottomSheetDialog
import dralalio.launcher.dialog.DialogHost
import dralalio.launcher.savesystem.CustomIcon
import dralalio.launcher.util.IconUploadScheduler
import dralalio.launcher.util.JsonMediaType
import dralalio.launcher.util.ServerConnectionException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** One choice of the icon picker. */
class IconOption(val label: CharSequence, val select: () -> Unit)

/** The icon picker's sheet: its title, then one row per option; a tap picks it and closes the sheet. */
class IconPickerPresenter(host: DialogHost, dialog: IconPickerOption, @StringRes titleRes: Int) :
    BottomSheetDialog<IconPickerOption>(host, dialog, android.R.style.ThemeOverlay_Material) {

    init {
        val context = getSheetView().context
        getSheetView().findViewById<TextView>(R.id.option_list_title).text =
            if (dialog.title.isEmpty()) context.getText(titleRes)
            else context.getString(R.string.concatenation_dot, context.getText(titleRes), dialog.title)
        val list = getSheetView().findViewById<ViewGroup>(R.id.option_list_items)
        for (option in dialog.options) {
            val row = TextView(context)
            row.text = option.label
            row.minHeight = (48 * row.resources.displayMetrics.density).toInt()
            row.setOnClickListener {
                dismiss()
                option.select()
            }
            list.addView(row)
        }
    }

    override fun createSheetView(): ViewGroup {
        val sheet = layoutInflater().inflate(R.layout.dialog_option_list, getDialogContainer(), false) as ViewGroup
        getDialogContainer().addView(sheet)
        return sheet
    }
}

/** The apps that answer the icon-pack action, as choices. */
fun installedIconPacks(context: Context): List<IconPackInfo> {
    val pm = context.packageManager
    return pm.queryIntentActivities(Intent("org.adw.launcher.THEMES"), 0)
        .map { IconPackInfo(it.activityInfo.packageName, it.loadLabel(pm).toString()) }
        .distinctBy { it.packageName }
}

/** The picker of the launcher's icon pack: the system icons, the dots, or an installed pack. */
fun iconPackPicker(container: AppContainer): IconPickerOption {
    val context = container.context
    val packs = listOf(IconPackInfo(null, context.getString(R.string.icon_pack_system)),
        IconPackInfo("~dots~", context.getString(R.string.icon_pack_dots))) + installedIconPacks(context)
    return IconPickerOption(packs.map { pack ->
        IconOption(pack.label.orEmpty()) { container.iconManager.applyIconPack(container, pack) }
    }, "", null)
}

/** The picker of one app's icon: an installed pack, whose icons [show] shows on a SelectCustomIconScreen. */
fun appIconPicker(container: AppContainer, app: AppInfo, show: (ButtonState) -> Unit): IconPickerOption =
    IconPickerOption(installedIconPacks(container.context).map { pack ->
        IconOption(pack.label.orEmpty()) {
            show(SelectCustomIconScreen(container, IconPackLoader.load(container.context, pack.packageName!!), app))
        }
    }, app.displayTitle, app)

/** What SelectCustomIconScreen gives its items: the pack, the loaded icons and the pick. */
interface CustomIconHost {
    val iconPack: IconPack

    fun getCachedIcon(i: Int): Drawable?

    fun putCachedIcon(i: Int, drawable: Drawable)

    fun applyCustomIcon(entry: IconEntry)
}

/** One icon of the pack, a cell of the icon grid: shows it once loaded; a tap picks it. */
class CustomIconItem(container: AppContainer, private val host: CustomIconHost, val entry: IconEntry) :
    ItemTouchInfo(container, 11, entry.index.toLong()) {
    override fun createViewHolder(parent: ViewGroup) = TileAdapter.ItemViewHolder(inflate(parent, R.layout.grid_item_icon))

    override fun bindHolder(holder: TileAdapter.ItemViewHolder) = bindItem(holder)

    fun bindItem(holder: TileAdapter.ItemViewHolder) {
        holder.iconView?.setImageDrawable(host.getCachedIcon(entry.index))
        holder.itemView.setOnClickListener { host.applyCustomIcon(entry) }
    }
}

/** An icon picked from a pack for an app. */
class CustomIconApplication(val entry: IconEntry, val drawable: Drawable)

/**
 * Loads the icons of the shown (first) group into the screen's cache, off the main thread, at most
 * as many as the cache holds; it waits while the icon loader is off.
 */
class IconLoadTask(
    private val container: AppContainer,
    private val iconPack: IconPack,
    private val iconGroups: List<IconGroup>,
    private val host: CustomIconHost
) : TaskQueue.Task {
    override suspend fun run() {
        for (entry in iconGroups.firstOrNull()?.icons.orEmpty().take(100)) {
            container.iconLoadingState.loader.awaitEnabled()
            if (host.getCachedIcon(entry.index) == null) {
                iconPack.getIconDrawable(entry.key)?.let { host.putCachedIcon(entry.index, it) }
            }
        }
    }
}

/** Whether icons may be loaded now: a paused picker turns the loader off. */
class IconLoadingState {
    class Loader {
        private val state = MutableStateFlow(true)
        var enabled: Boolean
            get() = state.value
            set(value) {
                state.value = value
            }

        suspend fun awaitEnabled() {
            state.first { it }
        }
    }

    val loader = Loader()
}

/** Tells whoever watches that an app's icon was picked, and at which scale the picker showed it. */
class IconSelectionNotifier {
    class IconChange(val app: AppInfo, val scale: Float)

    val changes = MutableLiveData<IconChange>()

    fun onIconChanged(app: AppInfo, scale: Float) {
        changes.value = IconChange(app, scale)
    }
}

/**
 * The icons picked for items, in the CustomIcon table, under the launcher's current icon pack. A
 * pick is stored, then the app's icon is built anew so that it shows, then uploaded later.
 */
class CustomIconStore(private val container: AppContainer) {
    fun setCustomIcon(app: AppInfo, icon: CustomIconApplication) {
        val bytes = IconManager.drawableToBitmap(icon.drawable)?.let(IconManager::bitmapToBytes)
        val row = CustomIcon(app.getItemId().low, app.getItemId().high, 0, icon.entry.pack, icon.entry.key, bytes, 0,
            launcherPack(), 0, 1)
        container.taskQueue.execute({
            container.database.customIconDao().save(row)
            AppLoader(container, container.appsProvider, { it == app.appPackage() }).job.join()
        }, false)
        IconUploadScheduler.enqueue(container.context)
    }

    /** The source of an item's icon that a pick gives, if one was picked under the current pack. */
    fun getIconSource(id: Int, type: Int): IconSource? {
        val row = container.database.customIconDao().get(id, type, launcherPack()) ?: return null
        return when {
            row.icon != null -> DrawableSource(IconManager.decodeIconBytes(row.icon))
            row.iconPackPackageName.isEmpty() -> NoIconSource
            else -> IconPackSource(row.iconPackPackageName)
        }
    }

    private fun launcherPack() = container.iconManager.getIconPackPackage() ?: ""
}

/**
 * Uploads the icons picked for apps that are not uploaded yet (the app's component, the pack and the
 * icon's name) to the app's server and marks them uploaded. A failure that may pass is tried again
 * later.
 */
class CustomIconUploadWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        val container = LauncherApplication.getContainer(applicationContext)
        val dao = container.database.customIconDao()
        val picks = dao.notUploaded()
        if (picks.isEmpty()) return Result.success()
        val body = JSONArray(picks.map {
            JSONObject().put("package", it.packageName).put("class", it.className)
                .put("icon_pack", it.icon.iconPackPackageName).put("icon", it.icon.iconResourceName)
        })
        val request = Request.Builder().url("${BillingManager.DEFAULT_SERVER}/api/custom-icons")
            .post(body.toString().toRequestBody(JsonMediaType.jsonMediaType)).build()
        return try {
            // The app's server, at the address the SERVER_ADDRESS setting names.
            container.billingManager.openConnection(request).close()
            picks.forEach { dao.markUploaded(it.icon.itemId, it.icon.itemType, it.icon.launcherIconPackPackageName, it.icon.suggestionIndex) }
            Result.success()
        } catch (e: ServerConnectionException) {
            if (e.retryable) Result.retry() else Result.failure()
        }
    }
}
