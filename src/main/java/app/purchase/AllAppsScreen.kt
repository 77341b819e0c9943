/*
 * Builds the all-apps list screen by assembling a Scrollbar on a background dispatcher: a
 * favorites header, one item per app, then trailing action tiles. Its sections and sizes are then
 * applied to the screen. The section factory is shared between that build and layout-model
 * changes. Purchase-state callbacks call reloadSections, and the toolbar state is persisted and
 * broadcast on toggle.
 */
package app.purchase

import dralalio.launcher.R
import dralalio.launcher.core.AppContainer
import dralalio.launcher.scrollbar.Scrollbar
import dralalio.launcher.scrollbar.ScrollbarHeader
import dralalio.launcher.scrollbar.ScrollbarType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.atomic.AtomicReference

class AllAppsScreen(launcher: AppContainer, homeScreen: HomeScreen) :
    BaseAppsScreen(launcher, AppFilter.ALL, arrayOf(9),
        homeScreen), BillingManager.PurchaseStateListener {

    /**
     * Persisted under KEY_TOOLBAR and hidden by default; toggleToolbar flips it and writes it
     * back.
     */
    private var toolbarVisible = launcher.prefs.getBoolean("KEY_TOOLBAR", false)
    /**
     * Held in an AtomicReference because the background build reads it while onModelChanged may
     * replace it; it starts from display density and is later rebuilt from the layout panel size.
     */
    private val sectionFactoryRef = AtomicReference(SectionFactory(launcher, launcher.displayMetrics.densityDpi))
    /**
     * A search badge exists only while the toolbar is hidden, so getSearchIcon returns null when
     * the toolbar is shown.
     */
    private var searchIcon = if (!toolbarVisible) Badge(context, R.drawable.ic_search_24dp) else null

    init {
        initSections()

        // Purchase updates arrive in onStateUpdated, which reloads the sections.
        launcher.billingManager.addPurchaseStateListener(this)
    }

    override fun hasScrollbar(): Boolean = true

    override suspend fun updateHsiListAndScrollbarAsync() {
        // Only the finished Scrollbar leaves the Default dispatcher; setSections, setSectionSizes
        // and the drag toggle run after withContext returns, on the caller's context.
        val scrollbar = withContext(Dispatchers.Default) {
            val appInfoList = launcher.appList.items
            launcher.dataLoader.reset()

            val scrollbar = Scrollbar(launcher, appInfoList.size)
            scrollbar.addSectionHeader(
                ScrollbarHeader(
                    launcher.resources.getDrawable(R.drawable.ic_round_star_border_24dp), "",
                    ScrollbarType.FAVORITES)
            )
            // The factory is read at build time, so one swapped in by onModelChanged takes effect
            // on the next rebuild.
            scrollbar.setTouchInfo(sectionFactoryRef.get())
            for (info in appInfoList) {
                // Shortcut entries are additionally wrapped by the shortcut helper before being
                // added.
                var item: BaseListItem = AppIconItem(launcher, 0, info)
                if (info is AppShortcutItem)
                    item = launcher.shortcutHelper.wrap(launcher, item)
                scrollbar.addItem(item)
            }

            // Tiles follow the apps in a fixed order: select-favorites, the optional upgrade, then
            // settings. For example, three apps give six items with the upgrade shown and five
            // without it.
            scrollbar.addItem(ActionTile(launcher, ActionTile.ActionType.SELECT_FAVORITES))
            if (launcher.billingManager.config.isShowUpgrade)
                scrollbar.addItem(ActionTile(launcher, ActionTile.ActionType.PRO_UPGRADE))

            scrollbar.addItem(ActionTile(launcher, ActionTile.ActionType.SETTINGS))

            scrollbar
        }

        setSections(scrollbar.sections)
        setSectionSizes(scrollbar.sizes)

        launcher.getDragController().setEnabled(canMove())
    }

    override fun showsSectionHeaders(): Boolean = false

    /**
     * Refreshes the icon cache and reports the back press as consumed.
     */
    override fun onBackPressed(): Boolean {
        launcher.getIconCache().refresh()
        return true
    }

    override fun getSearchIcon(): Badge? = searchIcon

    fun setSearchIcon(searchIcon: Badge?) {
        this.searchIcon = searchIcon
    }

    fun toggleToolbar() {
        toolbarVisible = !toolbarVisible

        // Matches the field initialiser, recreating the badge when the toolbar becomes hidden.
        setSearchIcon(if (!toolbarVisible) Badge(context,
            R.drawable.ic_search_24dp) else null)

        val edit = launcher.prefs.edit()
        edit.putBoolean("KEY_TOOLBAR", toolbarVisible)
        edit.apply()

        // Subscribers receive the screen itself and can read the new toolbar and search-icon state
        // from it.
        launcher.getEventBus().post(this)
    }

    override fun onStateUpdated(update: BillingManager.PurchaseUpdate) {
        reloadSections()
    }

    override fun onModelChanged(layout: FavoritesLayout) {
        val sectionFactory = SectionFactory(launcher, layout.panelSize)
        sectionFactoryRef.set(sectionFactory)

        // Only the first section is replaced, and only when sections exist; otherwise the new
        // factory waits in the reference for the next build.
        if (sectionList.isNotEmpty()) {
            sectionList[0] = sectionFactory

            // Scrolls to the top only if the scroller currently holds this screen.
            if (sectionScroller.hasSection(this))
                sectionScroller.scrollToSection(0)
        }
    }

    override fun onResumed() {
        super.onResumed()

        launcher.getIconCache().refresh()
    }

}
