/*
 * Supplies three kinds of tips to the tip registry: a changelog notice, an update prompt and a
 * prompt to become the default home app. isTipVisible decides which tips show, and createTip
 * builds each Tip with a callback that runs when the user acts on it. The clock calls onTick,
 * which at most once per interval recomputes updateAvailable from remote config values and asks
 * the registry to refresh the update and default-launcher tips. The update tip therefore reads a
 * cached flag rather than checking live, and the changelog tip depends on a version code stored by
 * saveChangelogVersion.
 */
package app.purchase

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.graphics.ColorFilter
import android.view.View
import androidx.core.content.edit
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.dialog.Dialog
import dralalio.launcher.dialog.DialogManager
import dralalio.launcher.util.IntentLauncher
import dralalio.launcher.util.ActivityOptionsHelper
import dralalio.launcher.util.PackageUtils
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.UpToDateChecker
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieProperty
import com.airbnb.lottie.SimpleColorFilter
import com.airbnb.lottie.model.KeyPath
import com.airbnb.lottie.value.LottieFrameInfo
import com.airbnb.lottie.value.SimpleLottieValueCallback
import app.purchase.ClockWidget.ClockListener
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Registers itself as a clock listener on construction and asks for the changelog tip at once; the
 * other two tips are refreshed on the first tick.
 */
class UpdateTipProvider(
    private val launcher: AppComponent
) : TipSource, ClockListener {

    private val context = launcher.context
    private val tipRegistry = launcher.tipRegistry
    private val preferences = launcher.remoteConfig()

    /**
     * Cached result of isUpdateNeeded; stays false until the first tick runs a check.
     */
    private var updateAvailable: Boolean = false
    /**
     * Starting at 0 makes the very first onTick run the check, since any current time exceeds 0
     * plus the interval.
     */
    private var lastCheckTime: Long = 0

    init {
        launcher.appContainer.clock.addListener(this)
        tipRegistry.refresh(SkuTypes.CHANGELOG, this)
    }

    /**
     * Throws SwitchCaseException for any other type, so the registry must only ask about the three
     * types this source builds.
     */
    override fun isTipVisible(type: SkuTypes): Boolean {
        return when (type) {
            SkuTypes.DEFAULT_LAUNCHER -> !UpToDateChecker.isDefaultLauncher(launcher.context)
            SkuTypes.UPDATE_LAUNCHER -> updateAvailable
            // Visible only while the stored changelog version code is below 400.
            SkuTypes.CHANGELOG -> isChangelogNeeded(400)
            else -> throw SwitchCaseException(type)
        }
    }

    override fun createTip(params: Tip.Params): Tip {
        return when (params.request.type) {
            SkuTypes.CHANGELOG -> {
                Tip(
                    params = params,
                    title = R.string.pref_changelog_font_update_title,
                    positive = R.string.button_more,
                    icon = R.drawable.ic_flare_24dp,
                    callback = { _, _ ->
                        DialogManager.show(launcher.activity) {
                            setTitleRes(R.string.pref_changelog_font_update_title)
                            // FontAnimationClick receives the dialog and its inflated content
                            // view, then waits briefly and plays the animation in it.
                            setContentView(R.layout.dialog_content_animation, FontAnimationClick)
                            setMessageRes(R.string.pref_changelog_font_update_message)
                            // Both the learn-more and dismiss buttons store the version code, so
                            // either choice makes isChangelogNeeded false on the next visibility
                            // check.
                            setButtonRes(R.string.button_learn_more) { dialog, view ->
                                IntentLauncher.openUrl(dialog.context, "https://medium.com/p/3593149dbfbb", view)
                                saveChangelogVersion()
                            }

                            setNeutralButtonRes(R.string.button_dismiss) { _, _ ->
                                saveChangelogVersion()
                            }
                        }
                    }
                )
            }
            SkuTypes.UPDATE_LAUNCHER -> {
                Tip(
                    params = params,
                    title = R.string.update_prompt_title,
                    positive = R.string.update_prompt_positive,
                    icon = R.drawable.ic_get_app_24dp,
                    callback = { _, view ->
                        openDownloadPage(view)
                    }
                )
            }
            SkuTypes.DEFAULT_LAUNCHER -> {
                Tip(
                    params = params,
                    titleText = String.format(
                        context.resources.getString(R.string.whichHomeApplicationNamed),
                        context.getString(R.string.app_name_untranslated)
                    ),
                    icon = R.drawable.ic_home_24dp,
                    callback = callback@{ tip, _ ->
                        if (UpToDateChecker.isDefaultLauncher(context)) return@callback
                        val appContainer = params.appContainer
                        UpToDateChecker.startDefaultLauncherListener(appContainer)

                        // Polls in the container's coroutine scope for about 20 seconds in all,
                        // stopping early once the app is default; each refresh lets the registry
                        // re-read isTipVisible so the tip can disappear.
                        appContainer.launch {
                            // Check 10 times (with 2s delay) if we are set as default launcher
                            repeat (10) {
                                if (UpToDateChecker.isDefaultLauncher(context)) return@launch
                                delay(2000)
                                appContainer.tipRegistry.refresh(tip.type, tip.source)
                            }
                        }
                    }
                )
            }
            else -> throw SwitchCaseException(params.request.type)
        }
    }

    override fun onTick(time: Long) {
        val currentTime = System.currentTimeMillis()
        // Re-check at most every 6 hours
        if (currentTime > lastCheckTime + 21600000) {
            lastCheckTime = currentTime
            // Example: a tick at time T with lastCheckTime 0 runs the check and sets lastCheckTime
            // to T; later ticks skip until T plus the interval has passed.
            updateAvailable = isUpdateNeeded()
            // Refresh tips
            for (type in listOf(SkuTypes.DEFAULT_LAUNCHER, SkuTypes.UPDATE_LAUNCHER)) tipRegistry.refresh(type, this)
        }
    }

    private fun isUpdateNeeded(): Boolean {
        // Force update
        val currentTime = System.currentTimeMillis()
        // Non-store builds report an update after a fixed cutoff time, whatever the remote values
        // say.
        if (!LauncherApplication.isStoreBuild() && currentTime > 1615693590447L) return true

        // By min_version or default force date if min_version is null
        minVersion?.let {
            // A remote min_version above 402 forces the prompt; for example 403 returns true,
            // while 402 falls through to the blacklist check.
            if (402 < it) return true
        } ?: run {
            // When min_version is absent, a second fixed cutoff time forces the prompt instead.
            if (currentTime > 1610434104447L) return true
        }

        // Version is blacklisted
        blacklistedVersions?.takeIf { it.isNotEmpty() }?.let {
            // blacklisted_versions is a comma-separated list of integers; for "400,402" the list
            // holds 400 and 402 and the result is true. Any entry that doesn't parse, including
            // one with spaces around it, logs the exception and returns false for the whole list.
            return try {
                val versions: MutableList<Int> = ArrayList()
                val split = it.split(",").toTypedArray()
                for (version in split) {
                    versions.add(Integer.parseInt(version))
                }

                versions.contains(402)
            } catch (e: NumberFormatException) {
                Logger.logException(e)
                false
            }
        }

        // Reached when neither cutoff applies, min_version is not above 402 and no blacklist entry
        // matches.
        return false
    }

    fun isUpToDate(): Boolean {
        return !updateAvailable
    }

    /**
     * Tries the store app first; only when it isn't found does it open the remotely configured
     * download link in a custom tab, with a built-in fallback when that value is null.
     */
    fun openDownloadPage(view: View?) {
        if (openPlayStore(view)) return

        val url = preferences.getString("external_download_link")
        IntentLauncher.openCustomTab(context, url ?: "https://downloads.example/releases")
    }

    private fun openPlayStore(view: View?): Boolean {
        // Find the activities that can handle the store intent for this app
        val intent = PackageUtils.createStoreIntent(context, "dralalio.launcher")

        // Resolves every activity for the store intent and uses only the one from the
        // com.android.vending package, pinning its component on the intent.
        val resolveInfos = context.packageManager.queryIntentActivities(intent, 0)
        val launchingPackage = "com.android.vending"
        for (resolveInfo in resolveInfos) {
            if (resolveInfo.activityInfo.applicationInfo.packageName == launchingPackage) {
                // Launch the Play Store directly with the view's bounds and transition options
                val info = resolveInfo.activityInfo
                intent.component = ComponentName(info.applicationInfo.packageName, info.name)
                AppUtils.setNewTaskFlag(intent)
                // Source bounds and view-based options let the launch start from the tapped view;
                // with no view, the bounds stay null and basic options are used.
                intent.sourceBounds = view?.let { ViewRectHelper.getScreenBounds(it) }
                val bundle = ActivityOptionsHelper.makeViewOptions(view) ?: ActivityOptionsHelper.makeBasicOptions(context)
                try {
                    context.startActivity(intent, bundle)
                } catch (e: ActivityNotFoundException) {
                    Logger.showActivityNotFound(context)
                } catch (e: Exception) {
                    Logger.reportException(context, e)
                }
                // Returns true once the store activity was found, even if starting it threw, so
                // openDownloadPage does not also open the download link after an error.
                return true
            }
        }
        return false
    }

    /**
     * Read from remote config on every access, so each check sees the current value.
     */
    private val blacklistedVersions: String?
        get() = preferences.getString("blacklisted_versions")

    private val minVersion: Long?
        get() = preferences.getLong("min_version")

    private fun isChangelogNeeded(checkVersion: Int): Boolean {
        // Compares the stored code with checkVersion; saveChangelogVersion writes 402 under the
        // same key.
        return launcher.preferences.getInt("dralalio.launcher.key.CHANGELOG_VERSION_CODE", 402) < checkVersion
    }

    private fun saveChangelogVersion() {
        launcher.preferences.edit {
            putInt("dralalio.launcher.key.CHANGELOG_VERSION_CODE", 402)
        }
    }

    override fun onUpdateChanged() {
    }

    object FontAnimationClick : (Dialog, View) -> Unit {
        override fun invoke(dialog: Dialog, view: View) {
            // Launched in the dialog's own coroutine scope so the delay and animation run without
            // blocking the caller.
            dialog.launch {
                // Short delay before starting the animation
                delay(600)

                view.findViewById<LottieAnimationView>(R.id.animation_view).apply {
                    val color = dialog.context.getAttrColor(R.attr.onBackgroundColor)
                    // The "**" key path matches every layer, so the whole animation is tinted with
                    // the theme's onBackgroundColor.
                    addValueCallback(
                        KeyPath("**"),
                        LottieProperty.COLOR_FILTER,
                        ColorFilterProvider(SimpleColorFilter(color))
                    )
                    setAnimation(R.raw.new_font_animation)
                    playAnimation()
                }
            }
        }

        class ColorFilterProvider(
            private val filter: SimpleColorFilter
        ) : SimpleLottieValueCallback<ColorFilter> {
            /**
             * Returns the same filter for every frame, so the tint never changes during playback.
             */
            override fun getValue(frameInfo: LottieFrameInfo<ColorFilter>): ColorFilter {
                return filter
            }
        }
    }

    companion object
}
