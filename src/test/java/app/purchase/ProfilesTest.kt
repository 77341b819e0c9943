/*
 * Drives the profile edit activities that an automation app opens: their enable and disable
 * aliases, reached by intents that can carry a bundle with a uuid, an enable flag and component
 * names. Each test sets up what the checks need, namely the automation app installed, pro bought,
 * and other apps, and then edit resolves the alias to its target activity and builds it. The
 * checks read the profile repository, the page that appScope shows, toasts and dialogs, and the
 * result the editor sets. The failing paths all end on DefaultPage with a toast, and the order of
 * the checks shows up in withNoAutomationAppTheEditorIsLeftBeforeThePurchaseIsAsked, where pro
 * alone still leaves.
 */
package app.purchase

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.ViewGroup
import android.widget.TextView
import app.purchase.Apps.await
import app.purchase.Apps.io
import dralalio.launcher.R
import dralalio.launcher.TestLauncherApplication
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.ui.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingLauncherApps::class, GlyphPaint::class])
class ProfilesTest {
    private val context = RuntimeEnvironment.getApplication() as TestLauncherApplication
    private val app = LauncherApplication.getContainer(context)
    private val profiles = app.appManager.profileRepository
    /**
     * A well-formed UUID string shared by several tests.
     */
    private val uuid = "123e4567-e89b-12d3-a456-426614174000"

    /** Tasker, installed and never opened, counts at once. */
    private fun installTasker() {
        // The await ends once the profiles manager reports the plugin as installed, with no launch
        // of the app.
        Apps.install(TASKER, "Tasker", notify = true)
        await { app.contextualProfilesManager.isPluginInstalled }
    }

    /** The test's own purchase, in the billing stand-in; the app finds it once connected. */
    private fun buyPro() {
        // The purchase is recorded before connect, and the await covers the pro status being
        // known.
        context.store.recordPurchase(context.packageName, BillingManager.SKU_IAP, "inapp")
        app.billingManager.connect()
        await { app.proStatus().isPro() }
    }

    /**
     * With uuid null the intent carries no bundle, so enable and components are sent only
     * alongside a uuid.
     */
    private fun edit(alias: String, uuid: String? = null, enable: Boolean = true, vararg components: String): HomeActivity {
        val intent = Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING").setClassName(context, alias)
        if (uuid != null) intent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", Bundle().apply {
            putString("uuid", uuid)
            putBoolean("enable", enable)
            putStringArrayList("components", arrayListOf(*components))
        })
        // The alias's target activity, as Android starts it.
        val info = context.packageManager.resolveActivity(intent, 0)!!.activityInfo
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(Class.forName(info.targetActivity ?: info.name) as Class<HomeActivity>, intent).setup().get()
    }

    /** Taps the check box or button of the page over [activity] that reads [text]. */
    private fun tap(activity: Activity, text: String) = activity.findViewById<ViewGroup>(android.R.id.content).let { it.getChildAt(it.childCount - 1) }
        .touchables.filterIsInstance<TextView>().first { it.text == text }.performClick()

    private fun assertLeftWithToast(text: Int) {
        assertEquals(context.getString(text), ShadowToast.getTextOfLatestToast())
        // Leaving is checked as the shown page going back to DefaultPage.
        assertSame(DefaultPage::class.java, app.appScope.listeners.page.javaClass)
    }

    @Test
    fun theEnableAliasWithAnAutomationAppButNoProShowsTheProToastAndLeaves() {
        installTasker()
        app.appScope.show(ProfilePickerPage(app))
        edit(ENABLE, uuid)
        assertLeftWithToast(R.string.purchase_pro_required)
        // The profile store is read on the io helper, and no profile exists for the uuid.
        assertNull(io { profiles.findByUuid(uuid) })
    }

    @Test
    fun anUnknownComponentShowsTheInvalidIntentToastAndLeaves() {
        installTasker()
        app.appScope.show(ProfilePickerPage(app))
        // HomeActivity has no alias, so the intent resolves to HomeActivity itself and is expected
        // to be rejected as invalid.
        edit(HomeActivity::class.java.name, uuid)
        assertLeftWithToast(R.string.toast_invalid_tasker_intent)
    }

    @Test
    fun withNoAutomationAppTheEditorIsLeftBeforeThePurchaseIsAsked() {
        // Pro is bought but no automation app is installed, and that check alone is expected to
        // send the editor away.
        buyPro()
        app.appScope.show(ProfilePickerPage(app))
        edit(ENABLE, uuid)
        assertLeftWithToast(R.string.toast_no_tasker)
    }

    @Test
    fun behindTheGateANewUuidCreatesTheProfileWithItsResolvedItems() {
        installTasker()
        Apps.install("com.example.mail", "Mail", notify = true)
        await { app.appsProvider.items.size == 2 }
        buyPro()
        // Of the three components, the second names a package that is not installed, so only Mail
        // and the automation app are expected to become items.
        val editor = edit(ENABLE, uuid, true, "com.example.mail/com.example.mail.Main", "com.example.gone/.Main", "$TASKER/$TASKER.Main")
        await { app.appScope.listeners.page is ProfileEditorPage }

        val profile = io { profiles.findByUuid(uuid) }!!
        assertTrue(profile.getId() > 0)
        val mail = app.appsProvider.items.first { it.label == "Mail" }.getItemId().low
        // The low parts of the stored ids are compared in order, two items for the new profile.
        assertEquals(listOf(mail, 1), io { profiles.getInfoIds(profile.getId(), 2) }.map { it.low })
        val page = app.appScope.listeners.page as ProfileEditorPage
        assertEquals(profile.getId(), page.profile.getId())
        assertEquals(listOf("Mail", "Tasker"), page.data.items.map { it.label })
        // Back leaves without saving: Mail unpicked stays.
        tap(editor, "Mail")
        @Suppress("DEPRECATION") editor.onBackPressed()
        assertEquals(Activity.RESULT_CANCELED to true, shadowOf(editor).resultCode to editor.isFinishing)

        // Opened again, the stored profile is reused untouched; an invalid uuid gets a new random one.
        edit(ENABLE, uuid, true, "com.example.mail/com.example.mail.Main")
        // A new editor page replaces the old one, and the await waits for that instance to change.
        await { (app.appScope.listeners.page as? ProfileEditorPage)?.let { it !== page } == true }
        assertEquals(2, io { profiles.getInfoIds(profile.getId(), 2) }.size)
        // A uuid that does not parse gets a fresh random one, making two profiles in all.
        edit(ENABLE, "not a uuid")
        await { (app.appScope.listeners.page as ProfileEditorPage).profile.uuid != uuid }
        assertNotEquals("not a uuid", (app.appScope.listeners.page as ProfileEditorPage).profile.uuid)
        assertEquals(2, io { profiles.items }.size)
    }

    @Test
    fun thePickerListsTheProfilesWithItemsAndOnlyTheEnableAliasOffersANewOne() {
        installTasker()
        buyPro()
        // With no profiles, the disable alias has nothing to offer and leaves.
        edit(DISABLE)
        assertLeftWithToast(R.string.toast_no_profiles)

        listOf("A", "B", "C", "D").forEach { Apps.install("com.example.$it", it, notify = true) }
        await { app.appsProvider.items.size == 5 }
        val manager = app.contextualProfilesManager
        // Two profiles are created, an empty one and one with four apps; only the second is
        // expected in the picker.
        io {
            manager.newProfile()
            val full = manager.newProfile()
            manager.setProfileItems(full, manager.resolveItems("ABCD".map { ComponentName("com.example.$it", "com.example.$it.Main") }))
        }
        edit(DISABLE)
        await { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertSame(ProfilePickerPage::class.java, app.appScope.listeners.page.javaClass)
        // Four items read as the first three names plus the count of the rest, "A, B, C + 1".
        assertEquals(listOf("A, B, C + 1"), shadowItems())

        // Only the enable alias adds the create-new entry at the end of the list.
        edit(ENABLE)
        await { shadowItems().size == 2 }
        assertEquals(listOf("A, B, C + 1", context.getString(R.string.profile_create_new)), shadowItems())
    }

    @Test
    fun theEnableAliasCreatesAProfileOfThePickedAppsAndTheCallerGetsIt() {
        installTasker()
        listOf("Mail", "Maps", "Music").forEach { Apps.install("com.example.${it.lowercase()}", it, notify = true) }
        await { app.appsProvider.items.size == 4 }
        buyPro()
        val editor = edit(ENABLE)
        await { shadowItems() == listOf(context.getString(R.string.profile_create_new)) }
        // Item 0 is create-new, the only entry when no profile exists yet.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        await { app.appScope.listeners.page is ProfileEditorPage }
        // Mail and Maps are picked and Save finishes the editor with a result.
        listOf("Mail", "Maps", "Save").forEach { tap(editor, it) }
        await { editor.isFinishing }
        // Not singleTask, which would cancel the caller's result at once.
        assertNotEquals(ActivityInfo.LAUNCH_SINGLE_TASK, context.packageManager.getActivityInfo(ComponentName(context, editor.javaClass), 0).launchMode)

        assertEquals(Activity.RESULT_OK, shadowOf(editor).resultCode)
        val result = shadowOf(editor).resultIntent
        // The result parses back to enable true with the two picked components, in the order they
        // were picked.
        val parsed = ContextualProfilesManager.TaskerIntent.parse(result)!!
        val components = listOf("mail", "maps").map { ComponentName("com.example.$it", "com.example.$it.Main") }
        assertEquals(listOf(true, components), listOf(parsed.isEnable, parsed.components))
        assertEquals("Enable profile: Mail, Maps", result.getStringExtra("com.twofortyfouram.locale.intent.extra.BLURB"))
        val ids = components.map { c -> app.appsProvider.items.first { it.itemKey.componentName() == c }.getItemId() }
        // The stored ids of the new profile match those of the picked apps, in the same order.
        assertEquals(ids, io { profiles.getInfoIds(profiles.findByUuid(parsed.uuid)!!.getId(), 2) })
    }

    @Test(expected = IllegalArgumentException::class)
    fun extrasThatDisagreeWithTheAliasAreRejected() {
        installTasker()
        buyPro()
        // The disable alias gets a bundle with enable true, and the activity is expected to throw
        // IllegalArgumentException.
        edit(DISABLE, uuid, enable = true)
    }

    /**
     * Reads the items of the latest dialog as strings, or an empty list when no dialog has opened.
     */
    private fun shadowItems() = ShadowAlertDialog.getLatestAlertDialog()?.let { dialog ->
        shadowOf(dialog).items.map { it.toString() }
    }.orEmpty()

    companion object {
        const val TASKER = "net.dinglisch.android.taskerm"
        const val ENABLE = "dralalio.launcher.contextual.tasker.EnableProfileEditActivity"
        const val DISABLE = "dralalio.launcher.contextual.tasker.DisableProfileEditActivity"
    }
}
