package app.purchase

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import dralalio.launcher.R
import dralalio.launcher.core.AppContainer
import iteminfo.ItemInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The container's pages: the one shown over the home activity, and the state they are drawn from. */
class AppScope(core: AppContainer) {
    val listeners = PageListeners(core)
    val itemController = ItemController(listeners)

    fun show(page: DefaultPage) = listeners.onItemsChanged(page)
}

/** Hears of each page change and puts the page's view over the home activity. */
class PageListeners(private val core: AppContainer) {
    var page = DefaultPage()
        private set
    private var view: View? = null

    fun onItemsChanged(page: DefaultPage) {
        this.page = page
        view?.let { (it.parent as? ViewGroup)?.removeView(it) }
        val content = core.activity?.findViewById<ViewGroup>(android.R.id.content)
        view = content?.let { page.createView(it.context)?.also(it::addView) }
    }
}

class ItemController(pages: PageListeners) {
    val state = PageState(pages)
}

/** The profiles and automation apps the pages show: any change draws the page shown anew. */
class PageState(private val pages: PageListeners) {
    fun reload() = pages.onItemsChanged(pages.page)

    fun onStateChanged() = reload()

    /** A profile was saved (off the main thread): the page is drawn anew on the main thread. */
    fun markChanged(profile: Profile) {
        Handler(Looper.getMainLooper()).post { reload() }
    }
}

/** A page over the home activity; the default one is the home itself, with no view of its own. */
open class DefaultPage {
    open fun createView(context: Context): View? = null
}

/** Lies behind the picker dialog. */
class ProfilePickerPage(core: AppContainer) : DefaultPage() {
    override fun createView(context: Context) = pageView(context, context.getText(R.string.profile_picker))
}

/**
 * A profile: its uuid, the apps to pick for it (its items checked) and Save, which stores the picked
 * apps as its items and hands the profile to the calling automation app, to enable or disable it.
 */
class ProfileEditorPage(private val core: AppContainer, val profile: Profile, val data: ProfileData,
                        private val enable: Boolean = true) : DefaultPage() {
    /** The picked apps' ids, kept while the page is drawn anew. */
    private val picked = data.items.mapTo(HashSet()) { it.getItemId() }

    override fun createView(context: Context): View {
        val apps = core.itemRepository.items
        val column = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        column.addView(TextView(context).apply { text = profile.uuid })
        for (app in apps) column.addView(CheckBox(context).apply {
            text = app.label
            isChecked = app.getItemId() in picked
            setOnCheckedChangeListener { _, checked -> if (checked) picked += app.getItemId() else picked -= app.getItemId() }
        })
        column.addView(Button(context).apply {
            setText(R.string.profile_save)
            setOnClickListener { save(context as Activity, apps.filter { it.getItemId() in picked }) }
        })
        return pageView(ScrollView(context).apply { addView(column) })
    }

    /** The calling app gets RESULT_OK with the bundle TaskerIntent.parse reads and a blurb. */
    private fun save(activity: Activity, apps: List<AppShortcutItem>) {
        val manager = core.contextualProfilesManager
        val components = apps.map { it.itemKey.componentName() }
        core.launch {
            withContext(Dispatchers.IO) {
                manager.setProfileItems(profile, manager.resolveItems(components))
                manager.saveProfile(profile)
            }
            val bundle = Bundle().apply {
                putString("uuid", profile.uuid)
                putBoolean("enable", enable)
                putStringArrayList("components", components.mapTo(ArrayList()) { it.flattenToString() })
            }
            val blurb = activity.getString(if (enable) R.string.profile_enable else R.string.profile_disable) +
                ": " + ContextualProfilesManager.formatLabel(apps)
            activity.setResult(Activity.RESULT_OK, Intent().putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", bundle)
                .putExtra("com.twofortyfouram.locale.intent.extra.BLURB", blurb))
            core.appScope.show(DefaultPage())
            activity.finish()
        }
    }
}

private fun pageView(context: Context, text: CharSequence) = pageView(TextView(context).apply { this.text = text })

private fun <T : View> pageView(view: T) = view.apply {
    setBackgroundColor(Color.WHITE)
    setPadding(48, 48, 48, 48)
    isClickable = true
}

/** A profile's items, as the editor shows them. */
class ProfileData(val items: List<ItemInfo>) {
    /** Reads a profile's items from its feed; apps gone since are left out. Off the main thread. */
    class Loader(private val core: AppContainer) {
        fun load(profileId: Int): ProfileData {
            val apps = core.itemRepository.items
            return ProfileData(core.appManager.profileRepository.getInfoIds(profileId, 2)
                .mapNotNull { id -> apps.find { it.getItemId() == id } })
        }
    }
}

/** A row of the profile picker. */
sealed class ProfileChoice {
    class Existing(val name: String, val profile: Profile) : ProfileChoice()

    object CreateNew : ProfileChoice()

    /** Shows the choices; the picked profile (a new one for CreateNew) opens in the editor. */
    class PickerDialog(core: AppContainer, enable: Boolean, choices: List<ProfileChoice>) {
        init {
            val names = choices.map { if (it is Existing) it.name else core.context.getString(R.string.profile_create_new) }
            AlertDialog.Builder(core.activity)
                .setTitle(if (enable) R.string.profile_enable else R.string.profile_disable)
                .setItems(names.toTypedArray()) { _, which ->
                    core.launch {
                        val (profile, data) = withContext(Dispatchers.IO) {
                            val profile = (choices[which] as? Existing)?.profile ?: core.contextualProfilesManager.newProfile()
                            profile to core.profileData.load(profile.getId())
                        }
                        core.appScope.show(ProfileEditorPage(core, profile, data, enable))
                    }
                }
                .show()
        }
    }
}
