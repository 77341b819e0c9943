package app.purchase

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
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

    fun markChanged(profile: Profile) = reload()
}

/** A page over the home activity; the default one is the home itself, with no view of its own. */
open class DefaultPage {
    open fun createView(context: Context): View? = null
}

/** Lies behind the picker dialog. */
class ProfilePickerPage(core: AppContainer) : DefaultPage() {
    override fun createView(context: Context) = pageView(context, context.getText(R.string.profile_picker))
}

/** A profile: its uuid and the labels of its items. */
class ProfileEditorPage(core: AppContainer, val profile: Profile, val data: ProfileData) : DefaultPage() {
    override fun createView(context: Context) =
        pageView(context, profile.uuid + "\n\n" + data.items.joinToString("\n") { it.label })
}

private fun pageView(context: Context, text: CharSequence) = TextView(context).apply {
    this.text = text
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
                        core.appScope.show(ProfileEditorPage(core, profile, data))
                    }
                }
                .show()
        }
    }
}
