package dralalio.launcher.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import app.purchase.ActionButtonViewModel
import app.purchase.ButtonState
import app.purchase.IconSpec
import app.purchase.ScrollbarRecyclerController
import app.purchase.UiEvent
import app.purchase.getAttrColor
import com.google.android.material.floatingactionbutton.FloatingActionButton
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.util.GoogleSearchLauncher
import dralalio.launcher.util.ViewStyler
import dralalio.launcher.widget.WidgetHost

typealias LauncherActivity = HomeActivity

/**
 * The home app's activity (MAIN with HOME and LAUNCHER in the manifest).
 */
open class HomeActivity : Activity(), LifecycleOwner {
    /** For the coroutines of the plugin edit screen, which end with the activity. */
    private val registry = LifecycleRegistry(this)
    override val lifecycle: Lifecycle get() = registry

    /**
     * AppCompat gives the home ThemingManager's night mode, as it gives the settings screen; a
     * change rebuilds the home as it shows again.
     */
    private val appCompatDelegate by lazy { AppCompatDelegate.create(this, null) }
    private val nightModeShown = AppCompatDelegate.getDefaultNightMode()
    /** ThemingManager's theme: a change of its ThemeData builds the home anew with it. */
    private val themeData get() = LauncherApplication.getContainer(this).themeState.themeData
    private val recreateOnThemeChange by lazy { val shown = themeData.value; Observer<Int> { if (it != shown) recreate() } }

    override fun attachBaseContext(base: Context) = super.attachBaseContext(appCompatDelegate.attachBaseContext2(base))

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(LauncherApplication.getContainer(this).themingManager.themeResId)
        themeData.observeForever(recreateOnThemeChange)
        super.onCreate(savedInstanceState)
        ViewStyler.updateLayoutDirection(resources)
        LauncherApplication.getContainer(this).setActivity(this)
        // Drawn behind the system bars: the views take the window insets themselves.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        useLauncherFonts()
        setContentView(R.layout.activity_home)
        startActionButton()
        startList()
        registry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
        handleEditIntent()
    }

    /**
     * The text views inflated here (the list's rows too) take the font controller's typeface for
     * their role.
     */
    private fun useLauncherFonts() {
        val fonts = LauncherApplication.getContainer(this).fontController
        layoutInflater.factory2 = object : LayoutInflater.Factory2 {
            override fun onCreateView(parent: View?, name: String, context: Context, attrs: AttributeSet) =
                onCreateView(name, context, attrs)

            override fun onCreateView(name: String, context: Context, attrs: AttributeSet): View? =
                if (name != "TextView") null else TextView(context, attrs).apply {
                    val role = context.obtainStyledAttributes(attrs, R.styleable.FontRole)
                    typeface = fonts.resolveTypeface(typeface, role)
                    role.recycle()
                }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleEditIntent()
    }

    /** The automation apps' plugin edit screen comes through the contextual.tasker aliases. */
    private fun handleEditIntent() {
        if (intent.action == "com.twofortyfouram.locale.intent.action.EDIT_SETTING")
            LauncherApplication.getContainer(this).contextualProfilesManager.handleTaskerEditIntent(this)
    }

    // The main list: the container's list controller drives it; home shows first.
    private lateinit var listController: ScrollbarRecyclerController
    private val scrollToTop = Observer<UiEvent> { if (it == UiEvent.SMOOTH_SCROLL_TO_TOP) findViewById<RecyclerView>(R.id.list).smoothScrollToPosition(0) }

    private fun startList() {
        val container = LauncherApplication.getContainer(this)
        val list = findViewById<RecyclerView>(R.id.list)
        listController = ScrollbarRecyclerController(container, list, findViewById(R.id.scrollbar), findViewById(R.id.scrollbar_handle), findViewById(R.id.list_header))
        container.screenHost.recyclerView = list
        container.screenHost.controller = listController
        // The favourites layout follows the window: its insets, then its height.
        val layout = container.favoritesLayout
        val root = findViewById<View>(R.id.home_root)
        root.setOnApplyWindowInsetsListener { view, insets ->
            if (layout.applyWindowInsets(insets) && view.height > 0) layout.onHeightChanged(view.height)
            listController.setPaddingValues(layout.getSystemInsetTop(), layout.getMaxBottomInset())
            insets
        }
        root.addOnLayoutChangeListener { view, _, top, _, bottom, _, oldTop, _, oldBottom ->
            if (bottom - top != oldBottom - oldTop) view.post { layout.onHeightChanged(bottom - top) }
        }
        container.events.getDispatcher().observeForever(scrollToTop)
        val pages = container.pageListController
        pages.switchState(pages.homeScreen)
    }

    // The action button: the current screen's state; on home a tap opens the drawer.
    private lateinit var actionButton: ActionButtonViewModel
    private val actionButtonStyle = Observer<IconSpec> {
        actionButton.applyStyle(findViewById(R.id.action_button), it.color, getAttrColor(R.attr.onBackgroundColor))
    }

    private fun startActionButton() {
        val container = LauncherApplication.getContainer(this)
        val pages = container.pageListController
        val button = findViewById<FloatingActionButton>(R.id.action_button)
        actionButton = ActionButtonViewModel(container.themingManager)
        actionButton.getLabel().observeForever { button.contentDescription = it }
        actionButton.getVisible().observeForever { button.visibility = if (it) View.VISIBLE else View.GONE }
        actionButton.getEnabled().observeForever { button.isEnabled = it }
        actionButton.getBadgeData().observeForever { button.setImageDrawable(it?.drawable) }
        container.themingManager.wallpaperLiveData.observeForever(actionButtonStyle)
        button.setOnClickListener { if (pages.state === pages.homeScreen) pages.switchToAllApps() }
        findViewById<View>(R.id.google_button).setOnClickListener { GoogleSearchLauncher.launchGoogleSearch(this) }
        showButtons(pages.state)
    }

    /** Shows [screen]'s buttons: the action button's state and its google button, when it has one. */
    fun showButtons(screen: ButtonState) {
        actionButton.bind(screen)
        val google = findViewById<ImageView>(R.id.google_button)
        google.setImageDrawable(screen.getGoogleButton()?.drawable)
        google.visibility = if (screen.getGoogleButton() != null) View.VISIBLE else View.GONE
    }

    override fun onResume() {
        super.onResume()
        // In front again after the plugin edit screen (a HomeActivity of its own): the parts are this one's.
        LauncherApplication.getContainer(this).setActivity(this)
        LauncherApplication.getContainer(this).screenHost.recyclerView = findViewById(R.id.list)
        LauncherApplication.getContainer(this).screenHost.controller = listController
        LauncherApplication.getContainer(this).pageListController.state.onResumed()
    }

    override fun onPause() {
        LauncherApplication.getContainer(this).pageListController.onPause()
        super.onPause()
    }

    /** Back closes a shown dialog first; else it goes to the screen's own handling, then home. */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (LauncherApplication.getContainer(this).dialogManager().closeShown()) return
        val pages = LauncherApplication.getContainer(this).pageListController
        pages.onBackPressed()
        pages.switchState(pages.homeScreen)
    }

    // The clock parts follow the home screen.
    override fun onStart() {
        super.onStart()
        if (AppCompatDelegate.getDefaultNightMode() != nightModeShown) recreate()
        LauncherApplication.getContainer(this).clockSource.onShown(System.currentTimeMillis())
        LauncherApplication.getContainer(this).homeHost.startListening()
    }

    override fun onStop() {
        LauncherApplication.getContainer(this).clockSource.onHidden()
        LauncherApplication.getContainer(this).idleTracker.onIdle()
        LauncherApplication.getContainer(this).homeHost.stopListening()
        super.onStop()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        LauncherApplication.getContainer(this).permissions().onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }

    /**
     * Location settings turned on through the weather setup's prompt: the fix is taken again. The
     * system's bind screen answered for a picked widget: it is bound or its id dropped.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The parts' own requests (the font file) go to their listeners first.
        if (LauncherApplication.getContainer(this).activityHost.onActivityResult(this, requestCode, resultCode, data)) return
        if (requestCode == 5403 && resultCode == RESULT_OK) {
            LauncherApplication.getContainer(this).weatherManager().requestCurrentLocation(this, false)
        }
        if (requestCode == WidgetHost.REQUEST_BIND) {
            LauncherApplication.getContainer(this).homeHost.onBindResult(resultCode == RESULT_OK)
        }
    }

    override fun onDestroy() {
        val container = LauncherApplication.getContainer(this)
        container.events.getDispatcher().removeObserver(scrollToTop)
        container.themingManager.wallpaperLiveData.removeObserver(actionButtonStyle)
        themeData.removeObserver(recreateOnThemeChange)
        listController.detach()
        if (container.screenHost.controller === listController) {
            container.screenHost.controller = null
            container.screenHost.recyclerView = null
        }
        if (container.activity === this) container.setActivity(null)
        registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        super.onDestroy()
    }
}
