/*
 * Manages contextual profiles that automation apps switch on and off through a plugin intent
 * bundle. At construction it registers three identical app-install listeners with the plugin
 * monitor. Their pending flags feed isPluginInstalled, and their transitions either reload the
 * item controller state or signal that it changed. handleTaskerEditIntent checks the launching
 * activity class, plugin presence and pro status, then parses the bundle with TaskerIntent.parse.
 * It then either builds a list of existing profiles to pick from or loads or creates the profile
 * named by the uuid and opens its editor. Repository reads run on Dispatchers.IO inside the
 * activity's lifecycleScope, and the resulting page is shown afterwards.
 */
package app.purchase

import android.content.ComponentName
import android.content.Intent
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import common.logException
import dralalio.launcher.R
import dralalio.launcher.core.AppContainer
import dralalio.launcher.ui.HomeActivity
import iteminfo.ItemInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.UUID

class ContextualProfilesManager(private val core: AppContainer) {
    class TaskerIntent(val uuid: String, val isEnable: Boolean, val components: List<ComponentName>) {
        companion object {
            /**
             * Returns null when the extras, the nested bundle, the uuid or the "enable" key is
             * missing. A missing "components" list yields an empty list rather than null.
             */
            fun parse(intent: Intent): TaskerIntent? {
                val intentExtras = intent.extras ?: return null
                val taskerExtras = intentExtras.getBundle("com.twofortyfouram.locale.intent.extra.BUNDLE") ?: return null
                val uuid = taskerExtras.getString("uuid") ?: return null
                // Bundle.getBoolean returns false for an absent key, so without this check a
                // bundle lacking "enable" would read as a disable request.
                if (!taskerExtras.containsKey("enable")) return null

                val isEnable = taskerExtras.getBoolean("enable")

                val stringList = taskerExtras.getStringArrayList("components")
                val components = if (stringList != null) {
                    mutableListOf<ComponentName>().apply {
                        for (string in stringList) {
                            // Entries that do not unflatten (for example a string with no "/") are
                            // dropped silently, so the result may be shorter than the input list.
                            ComponentName.unflattenFromString(string)?.let { add(it) }
                        }
                    }
                } else {
                    emptyList()
                }

                return TaskerIntent(uuid, isEnable, components)
            }
        }
    }

    /**
     * The three monitors differ only in package name: markPending reloads the item state, and
     * clearPending notifies a state change only when isPluginInstalled is false after clearing.
     */
    private val taskerMonitor = object : AppManager.AppInstalledListener("net.dinglisch.android.taskerm") {
        override fun clearPending() {
            super.clearPending()
            if (!isPluginInstalled)
                core.appScope.itemController.state.onStateChanged()
        }

        override fun markPending() {
            super.markPending()
            core.appScope.itemController.state.reload()
        }
    }
    private val automateMonitor = object : AppManager.AppInstalledListener("com.llamalab.automate") {
        override fun clearPending() {
            super.clearPending()
            if (!isPluginInstalled)
                core.appScope.itemController.state.onStateChanged()
        }

        override fun markPending() {
            super.markPending()
            core.appScope.itemController.state.reload()
        }
    }
    private val macroDroidMonitor = object : AppManager.AppInstalledListener("com.arlosoft.macrodroid") {
        override fun clearPending() {
            super.clearPending()
            if (!isPluginInstalled)
                core.appScope.itemController.state.onStateChanged()
        }

        override fun markPending() {
            super.markPending()
            core.appScope.itemController.state.reload()
        }
    }

    private val scope = core.appScope

    private val repository = core.appManager.profileRepository

    /**
     * Kotlin runs initializers in declaration order, so the monitor properties must stay above
     * this block or null would be registered.
     */
    init {
        core.pluginMonitor.addAppInstalledListener(taskerMonitor)
        core.pluginMonitor.addAppInstalledListener(automateMonitor)
        core.pluginMonitor.addAppInstalledListener(macroDroidMonitor)
    }

    /**
     * Every early-exit path in handleTaskerEditIntent calls this so the launcher returns to the
     * default page after its toast.
     */
    private fun exitEditor() {
        scope.listeners.onItemsChanged(DefaultPage())
    }

    /**
     * The sort position is asked of the repository with the freshly built profile and replaces
     * whatever the constructor set.
     */
    private fun createProfile(uuid: String) = Profile(0, uuid, 0, System.currentTimeMillis(), 0).apply {
        sortPosition = repository.nextSortPosition(this).toInt()
    }

    /**
     * True if any one of the three automation apps reports as pending.
     */
    val isPluginInstalled: Boolean
        get() = taskerMonitor.isPending || automateMonitor.isPending || macroDroidMonitor.isPending

    fun getCore() = core

    fun findProfile(uuid: String) = repository.findByUuid(uuid)

    fun newProfile() = createProfile(UUID.randomUUID().toString())

    /**
     * The given uuid becomes the profile's uuid only if it parses as a UUID; anything else gets a fresh
     * random one.
     */
    fun profileFromUuid(uuid: String): Profile = try {
        // The parsed value is discarded; the call only validates the string, throwing
        // IllegalArgumentException when it is malformed.
        UUID.fromString(uuid)
        createProfile(uuid)
    } catch (ex: IllegalArgumentException) {
        newProfile()
    }

    /**
     * Each component is mapped to a sort position at the current clock time, and that position is
     * used as an item id. Components with no position or no item are skipped, and input order is
     * kept.
     */
    fun resolveItems(components: List<ComponentName>): List<ProfileItem> {
        val now = core.clock.currentTime()
        return mutableListOf<ProfileItem>().apply {
            for (component in components) {
                val sortPosition = core.appManager.itemLookup.findSortPosition(
                        component.packageName, component.className, now)
                val item = sortPosition?.let { position ->
                    core.itemRepository.getItemById(position.toInt())
                }
                item?.let { add(it) }
            }
        }
    }

    fun setProfileItems(profile: Profile, items: List<ProfileItem>) {
        // The returned list is stored back on the profile, so a later saveProfile writes exactly
        // what the repository returned.
        profile.items = repository.replaceItems(profile.getId(), 2, items)
    }

    fun saveProfile(profile: Profile) {
        // The controller is told about the change before the profile row and then its items are
        // persisted.
        scope.itemController.state.markChanged(profile)
        repository.save(profile.getId(), 2)
        repository.saveItems(profile.items)
    }

    fun handleTaskerEditIntent(activity: HomeActivity) {
        val intent = activity.intent
        // The launching activity class decides the direction. An unknown class aborts with a
        // toast.
        val enable = when (intent.component?.className) {
            "dralalio.launcher.contextual.tasker.EnableProfileEditActivity" -> true
            "dralalio.launcher.contextual.tasker.DisableProfileEditActivity" -> false
            else -> {
                Toast.makeText(activity, R.string.toast_invalid_tasker_intent, Toast.LENGTH_SHORT).show()
                exitEditor()
                return
            }
        }

        if (!isPluginInstalled) {
            Toast.makeText(activity, R.string.toast_no_tasker, Toast.LENGTH_SHORT).show()
            exitEditor()
            return
        }

        // The plugin check runs before the pro check, so a user lacking both sees only the
        // no-plugin toast.
        if (!core.proStatus().isPro()) {
            Toast.makeText(activity, activity.getString(R.string.purchase_pro_required), Toast.LENGTH_SHORT).show()
            exitEditor()
            return
        }

        val parsedIntent = TaskerIntent.parse(intent)
        // A bundle whose flag disagrees with the activity class throws on the calling thread
        // before any coroutine starts. A bundle that fails to parse does not throw.
        if (parsedIntent != null && parsedIntent.isEnable != enable) {
            throw IllegalArgumentException("State mismatch")
        }

        activity.lifecycleScope.launch {
            // An enable action with a known profile opens its editor; otherwise the user picks a profile
            if (!enable || parsedIntent == null) {
                val listItems = withContext(Dispatchers.IO) {
                    try {
                        // Profiles with no info ids get a null name, and mapNotNull removes them
                        // from the choices.
                        repository.items.mapNotNull { item ->
                            val infoIds = repository.getInfoIds(item.getId(), 2)
                            val name = if (infoIds.isNotEmpty()) {
                                val items = infoIds.asSequence()
                                        .map(core.itemRepository::getItemInfo)
                                        .take(3)
                                        .toList()
                                // With 5 ids the label joins the first three item labels and adds
                                // " + 2". With 2 ids the count is -1, so no suffix is added.
                                formatLabel(items, infoIds.size - 3)
                            } else {
                                null
                            }
                            name?.let { ProfileChoice.Existing(it, item) }
                        }.toMutableList<ProfileChoice>().also {
                            // CreateNew is only offered for enable, so in that case the list is
                            // empty only when an exception was caught.
                            if (enable) it.add(ProfileChoice.CreateNew)
                        }
                    } catch (ex: Exception) {
                        logException(ex)
                        emptyList<ProfileChoice>()
                    }
                }
                if (listItems.isNotEmpty()) {
                    // The picker page is shown first, then the dialog is built with the choices.
                    scope.show(ProfilePickerPage(core))
                    ProfileChoice.PickerDialog(core, enable, listItems)
                } else {
                    Toast.makeText(activity, R.string.toast_no_profiles, Toast.LENGTH_SHORT).show()
                    exitEditor()
                }
            } else {
                val (profile, profileData) = withContext(Dispatchers.IO) {
                    // An unknown uuid produces a new profile whose items come from the bundle's
                    // components; the uuid is kept only if it is valid.
                    val profile = findProfile(parsedIntent.uuid) ?: profileFromUuid(parsedIntent.uuid).also {
                        setProfileItems(it, resolveItems(parsedIntent.components))
                    }
                    profile to core.profileData.load(profile.getId())
                }
                core.appScope.show(ProfileEditorPage(core, profile, profileData))
            }
        }
    }

    companion object {
        /**
         * With the default count, [A, B, C, D] gives "A, B, C + 1" and three or fewer items give
         * no suffix.
         */
        fun formatLabel(items: List<ItemInfo>, extraItems: Int = items.size - 3): String {
            val stringBuilder = StringBuilder()
            stringBuilder.append(items.asSequence().take(3).joinToString(separator = ", ", transform = { it.label }))
            if (extraItems > 0) stringBuilder.append(" + $extraItems")
            return stringBuilder.toString()
        }
    }
}
