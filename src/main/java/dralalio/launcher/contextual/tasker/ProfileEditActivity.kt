package dralalio.launcher.contextual.tasker

import dralalio.launcher.ui.HomeActivity

/**
 * The target of the automation apps' plugin edit aliases (EnableProfileEditActivity and
 * DisableProfileEditActivity): a HomeActivity that isn't singleTask, so that it opens in the calling
 * app's task and its result reaches that app. Back leaves without saving.
 */
class ProfileEditActivity : HomeActivity() {
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() = finish()
}
