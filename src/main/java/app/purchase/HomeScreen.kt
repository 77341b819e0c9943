/*
 * Shows the launcher's home screen as one ordered list of home entries: app and folder entries
 * from four providers, plus clock, widget, media-player and tip entries. The list is built once in
 * loadHsiList. After that, each entry is added, replaced, moved or removed through updateHsi or
 * updateItem, which find its place by binary search with HsiComparator. Each change is reported to
 * the adapter through changeListener or getHost(), but only while the screen is shown. App, group,
 * preference, tip, idle and notification callbacks feed these paths. The listeners registered in
 * init are removed again in onDestroy.
 */
package app.purchase

import android.content.SharedPreferences
import common.logException
import dralalio.launcher.R
import dralalio.launcher.core.AppContainer
import dralalio.launcher.notification.MediaSessionMonitor
import dralalio.launcher.notification.NotificationListener
import dralalio.launcher.notification.NotificationRepository
import dralalio.launcher.scrollbar.ScrollState
import dralalio.launcher.util.BinarySearchUtil
import dralalio.launcher.util.CompactSet
import dralalio.launcher.util.SystemActions
import dralalio.launcher.widget.WidgetHsi
import dralalio.launcher.widget.WidgetItem
import java.util.Collections
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Item-level insert, change and remove notices go to changeListener. Full refreshes, scrolling and
 * moves go to getHost().
 */
class HomeScreen(
    app: AppContainer,
    private val changeListener: ItemViewHolders
) : ButtonState(
    app,
    ScreenType.HOME,
    arrayOf(4, 6, 9, 1, 7),
    null
), AppRepository.Listener, TipManager.Listener, IdleTracker.Listener,
    SharedPreferences.OnSharedPreferenceChangeListener, WidgetGroup.Listener, TipSource,
    NotificationRepository.Listener {
    private val appsHsiProvider = AppsHsiProvider(app, this)
    private val widgetsHsiProvider = WidgetsHsiProvider(app, this)
    private val clockHsiProvider = ClockHsiProvider(app, this)
    private val folderHsiProvider = FolderHsiProvider(app, this)
    private val notificationRepository = app.getNotificationRepository()
    private val prefs = app.getPreferences()
    /**
     * Defaults to true. It is turned off for good once the tip's action runs
     * setMostUsedTutorial(false).
     */
    private var showMostUsedTutorial =
        prefs.getBoolean("dralalio.launcher.key.SHOW_MOST_USED_TUTORIAL", true)
    /**
     * Order matters. In loadHsiList an item that an earlier provider already turned into an entry
     * is skipped by later ones. In findHsiForApp the first provider that returns an entry wins, so
     * the clock provider beats the apps provider for the same item.
     */
    private val hsiProviders: List<HsiProvider> =
        listOf(clockHsiProvider, folderHsiProvider, appsHsiProvider, widgetsHsiProvider)
    /**
     * These hold the single live instance of each special entry. Later removal and scrolling use
     * them, so each must be reassigned whenever its entry in the list is replaced.
     */
    private var widgetHsi: WidgetHsi? = null
    private var clockHsi: ClockWidgetHsi? = null
    private var mediaPlayerHsi: MediaPlayerHsi? = null
    /**
     * Cached preference values, re-read only in reloadClockPrefs and onSwapClockWithWidgetChanged.
     */
    private var showClock: Boolean =
        app.getPreferences().getBoolean("dralalio.launcher.key.SHOW_CLOCK", true)
    private var showCalendar: Boolean =
        app.getPreferences().getBoolean("dralalio.launcher.key.SHOW_CALENDAR", true)
    private var swapClockWithWidget: Boolean =
        app.getPreferences().getBoolean("dralalio.launcher.key.SWAP_CLOCK_WITH_WIDGET", false)
    private val hsiComparator = HsiComparator()
    /**
     * Null when the preference is off or the drawable cannot be loaded.
     */
    private var googleButton = createGoogleButton()
    private var hideDesktopLabels = false
    private var showMediaPlayer =
        prefs.getBoolean("dralalio.launcher.key.SHOW_MEDIA_PLAYER", true)
    /**
     * Becomes true only after the first list is built. Until then onAppsChanged, refreshItemsAt
     * and updateItem do nothing. This matters because the idle and widget-group listeners are
     * registered before loadHsiList runs.
     */
    private var initialized = false

    init {
        // Passing false only reads the flag, because no list exists yet to update. loadHsiList
        // then applies the flag to each entry it creates.
        loadDesktopLabelsPref(false)
        app.getIdleTracker().addListener(this)
        app.getAppGroups().getWidgetGroup().addListener(this)
        loadHsiList()
        initialized = true
        app.getNotificationRepository().addListener(this)
        app.getAppRepository().addListener(this)
        prefs.registerOnSharedPreferenceChangeListener(this)
        app.getTipManager().setListener(this)
        app.getTipRegistry().listener = ::onRegistryTip
        // Re-reads the clock preferences and rebuilds the clock entry that loadHsiList already
        // inserted. It goes through updateHsi with replace, so the new one takes the old one's
        // slot when they compare equal.
        reloadClockPrefs()
        clockHsiProvider.start()
    }

    fun getWidgetsHsiProvider() = widgetsHsiProvider
    fun getFolderHsiProvider() = folderHsiProvider

    /**
     * With update false only the flag changes. With true every current entry gets the new label
     * state, and a full refresh follows if the screen is shown.
     */
    fun loadDesktopLabelsPref(update: Boolean) {
        hideDesktopLabels = prefs.getBoolean("dralalio.launcher.key.HIDE_DESKTOP_LABELS", false)
        if (!update) return
        getHsiList().forEach { hsi ->
            hsi.setLabelHidden(hideDesktopLabels)
        }
        if (isShown()) {
            getHost().notifyDataSetChanged()
        }
    }

    /**
     * Besides the update, only the most-used tip is requested again.
     */
    fun updateHsiAndRequestTip(hsi: Hsi, replace: Boolean) {
        updateHsi(hsi, replace)
        requestMostUsedTip()
    }

    /**
     * Entries match by comparator equality (same category and order), not by identity. So with
     * replace a found entry is replaced in place, and without it whatever entry compares
     * equal is removed. Adapter notifications are sent only while this screen is shown.
     */
    private fun updateHsi(hsi: Hsi?, replace: Boolean) {
        // A null argument also fails this check, since null is never a HomeHsi.
        if (hsi !is HomeHsi) throw RuntimeException()
        val shown = isShown()
        // A negative result encodes the insertion point as -(point) - 1, so -3 means index 2.
        // BinarySearchUtil.toInsertionIndex is used to turn it into the index.
        val pos = binarySearchHsi(hsi, getHsiList())
        if (pos < 0) {
            val insertPos = BinarySearchUtil.toInsertionIndex(pos)
            getHsiList().add(insertPos, hsi)
            if (shown) changeListener.notifyItemInserted(insertPos)
        } else {
            if (replace) {
                getHsiList()[pos] = hsi
                if (shown) changeListener.notifyItemChanged(pos)
            } else {
                getHsiList().removeAt(pos)
                if (shown) changeListener.notifyItemRemoved(pos)
            }
        }
    }

    /**
     * The result is only meaningful while the list is ordered by hsiComparator. Every insert made
     * through updateHsi and updateItem keeps that order.
     */
    private fun binarySearchHsi(sItem: Hsi, list: List<Hsi>): Int {
        return Collections.binarySearch(list, sItem, hsiComparator)
    }

    fun isSwapClockWithWidget() = swapClockWithWidget

    private fun loadHsiList() {
        setHsiList(ArrayList())
        for (provider in hsiProviders) {
            // only the entries that were present before this provider are checked for duplicates
            val size = getHsiList().size
            // Each item is compared against all earlier entries, so the cost grows with items
            // times earlier entries.
            for (item in provider.getItems()) {
                var i = 0
                while (i < size) {
                    val hsi = getHsiList()[i]
                    if (hsi is HomeInfoHsi && hsi.getItem() == item) {
                        break
                    }
                    ++i
                }
                // i stopping short of size means an earlier provider already produced this item,
                // so it is skipped.
                if (i != size) continue
                val providedHsi = provider.createHsi(item)
                if (providedHsi != null) {
                    // The cast fails with ClassCastException if the returned entry is not a
                    // HomeInfoHsi.
                    val hsi = notificationRepository.attachNotificationInfo(
                        getApp(),
                        providedHsi
                    ) as HomeInfoHsi
                    if (hideDesktopLabels) hsi.setLabelHidden(true)
                    getHsiList().add(hsi)
                }
            }
        }
        // Provider entries are appended in the loop above. Tips, clock and widget are placed
        // afterwards by binary search through updateHsi.
        requestMostUsedTip()
        // Each existing tip goes through onTipAdded, so each one also requests the most-used tip
        // again.
        getApp().getTipManager().getTips().forEach {
            onTipAdded(it)
        }
        // shown is true, so every registry tip is inserted, or replaces an entry that compares
        // equal.
        getApp().getTipRegistry().tips.forEach { onRegistryTip(it, true) }
        rebuildClockHsi()
        updateWidgetFromHsi()
    }

    /**
     * When swapped, the clock flag is false even if showClock is true, and the position passed is
     * -2. Otherwise the position is the layout's available height.
     */
    fun rebuildClockHsi() {
        val widgetPosition = if (swapClockWithWidget) -2 else
            getApp().getHomeLayout()
                .getAvailableHeight()
        val hsi = ClockWidgetHsi(
            getApp(),
            showClock && !swapClockWithWidget,
            showCalendar,
            swapClockWithWidget,
            widgetPosition
        )

        // replace is true, so an entry that compares equal (normally the previous clock) is
        // overwritten in place; otherwise the new one is inserted.
        updateHsi(hsi, true)

        // Assigned after the list update, so scrollToClockHsi looks for the instance that is
        // actually in the list.
        clockHsi = hsi
    }

    /**
     * Builds a fresh entry for one item the same way loadHsiList does: first provider that accepts
     * the item, notification info attached, label hidden when the preference says so. Returns null
     * when no provider accepts it.
     */
    private fun findHsiForApp(item: LauncherItem): HomeInfoHsi? {
        for (provider in hsiProviders) {
            val providedHsi = provider.createHsi(item) ?: continue
            return (notificationRepository.attachNotificationInfo(
                getApp(),
                providedHsi
            ) as HomeInfoHsi)
                .apply {
                    if (hideDesktopLabels)
                        setLabelHidden(true)
                }
        }
        return null
    }

    /**
     * The added list is not used here. A non-empty updated list only forces a full refresh while
     * shown.
     */
    override fun onAppsChanged(
        added: List<LauncherItem>,
        updated: List<LauncherItem>,
        removed: List<LauncherItem>
    ) {
        if (!initialized) return
        if (isShown() && updated.isNotEmpty()) getHost()
            .notifyDataSetChanged()
        if (removed.isNotEmpty()) {
            // Providers learn of the removal before any entry is rebuilt, so findHsiForApp asks
            // providers that have already been updated.
            hsiProviders.forEach {
                it.onItemsRemoved(removed)
            }
            // The removed items are re-evaluated together with every most-used item, since that
            // group may have changed with the removal.
            updateItemsAndNotify(CompactSet<LauncherItem>().apply {
                addAll(removed)
                addAll(getApp().getAppGroups().getMostUsedGroup().getItems())
            })
        }
    }

    private fun createGoogleButton(): IconButton? {
        if (!prefs.getBoolean("dralalio.launcher.key.GOOGLE_BUTTON", false)) return null
        getApp().getContext().getDrawable(R.drawable.ic_google)
            ?.let {
                return IconButton(it)
            }
        return null
    }

    override fun onMediaSessionChanged(item: MediaSessionMonitor.ActiveSession?) {
        updateMediaPlayer(item)
    }


    /**
     * The cases in order: preference off removes any player. An existing player with no session is
     * removed. A matching session token only updates the playback state and leaves the list alone.
     * Otherwise a new player is created, unless the current widget comes from the session's
     * package; for example, with a widget from package P and a session from P, the result is no
     * player.
     */
    private fun updateMediaPlayer(item: MediaSessionMonitor.ActiveSession?) {
        val currPlayer = mediaPlayerHsi
        if (!showMediaPlayer) {
            setMediaPlayerHsi(null)
            return
        } else if (currPlayer != null) {
            if (item == null) {
                setMediaPlayerHsi(null)
                return
            } else if (currPlayer.getSessionToken() == item.getSessionToken()) {
                currPlayer.updateState(item.getPlaybackState())
                return
            }
        }
        val newMediaPlayerHsi =
            if (item != null) {
                val currWidgetHsi = widgetHsi
                if (currWidgetHsi == null ||
                    currWidgetHsi.getWidget().getPackageName() != item.getController().packageName
                ) {
                    MediaPlayerHsi(getApp(), item)
                } else null
            } else {
                null
            }
        setMediaPlayerHsi(newMediaPlayerHsi)
    }

    private fun setMediaPlayerHsi(
        newMediaPlayerHsi: MediaPlayerHsi?
    ) {
        // Stops when the instance is unchanged or both sides are null. This also keeps updateHsi
        // from receiving null.
        if (mediaPlayerHsi == newMediaPlayerHsi) return
        // The outgoing player is released before it is replaced or removed.
        mediaPlayerHsi?.release()
        if (newMediaPlayerHsi != null) {
            updateHsi(newMediaPlayerHsi, true)
        } else {
            // Removal passes the old entry with replace false, so whichever entry compares equal
            // to it is dropped.
            updateHsi(mediaPlayerHsi, false)
        }
        mediaPlayerHsi = newMediaPlayerHsi
        // The shared media-player state mirrors whether a player entry now exists.
        getApp().getMediaPlayerState()
            .setVisible(newMediaPlayerHsi != null)
    }

    /**
     * Only the most-used explanation is accepted; require throws IllegalArgumentException for any
     * other type. The tip's action turns the tutorial off and persists that.
     */
    override fun createTipHsi(params: TipHsi.Params): TipHsi {
        require(params.getTip().getType() == TipType.MOST_USED_EXPLANATION)
        return TipHsi(
            params,
            R.string.tutorial_recently_used,
            icon = R.drawable.ic_clock_24dp,
            source = HsiCategory.MOST_USED_INFO,
            actionHandler = { _, _ ->
                setMostUsedTutorial(false)
            }
        )
    }

    /**
     * False when the tutorial is off or the most-used group is empty. Otherwise true only if the
     * list already holds an entry of category MOST_USED. The cast throws if an entry is not a
     * HomeHsi.
     */
    override fun shouldShowTip(explanationId: TipType): Boolean {
        require(explanationId == TipType.MOST_USED_EXPLANATION)
        if (!showMostUsedTutorial
            || getApp().getAppGroups().getMostUsedGroup().getItems().isEmpty()
        ) return false
        return getHsiList().find {
            (it as HomeHsi).getCategory() == HsiCategory.MOST_USED
        } != null
    }

    /**
     * The in-memory flag changes at once. apply() writes the preference asynchronously.
     */
    private fun setMostUsedTutorial(shown: Boolean) {
        showMostUsedTutorial = shown
        prefs.edit().putBoolean(
            "dralalio.launcher.key.SHOW_MOST_USED_TUTORIAL",
            showMostUsedTutorial
        ).apply()
    }

    override fun getGoogleButton() = googleButton

    fun setGoogleButton(button: IconButton?) {
        googleButton = button
    }

    override fun isPersistent(): Boolean {
        return true
    }

    override fun onNotificationsGesture(): Boolean {
        SystemActions
            .expandNotifications(getApp().getContext())
        return true
    }

    /**
     * Overlays are enabled and all closed each time the screen appears. onHide disables them
     * again.
     */
    override fun onShow() {
        super.onShow()
        getApp().getOverlays().setEnabled(true)
        getApp().getOverlays().closeAll()
    }

    override fun scrollToHome() {
        scrollToClockHsi()
    }

    /**
     * The time argument is ignored. It scrolls only when this screen is the host's current one.
     */
    override fun onIdle(
        time: Long
    ) {
        if (getHost().getCurrentScreen() == this) {
            scrollToClockHsi()
        }
    }

    /**
     * The clock and widget entries take heights from the home layout, so both are rebuilt when it
     * changes.
     */
    override fun onLayoutChanged(layout: HomeLayout) {
        super.onLayoutChanged(layout)
        rebuildClockHsi()
        updateWidgetFromHsi()
    }

    override fun onScrolled(state: ScrollState, topChanged: Boolean) {
    }

    /**
     * Back always counts as handled, after any overlays are closed.
     */
    override fun onBackPressed(): Boolean {
        getApp().getOverlays().closeAll()
        return true
    }

    /**
     * Only the first TipHsi of the same type is removed. Removal goes through updateHsi, so it is
     * matched by comparator.
     */
    override fun onTipRemoved(item: TipInfo) {
        val hsi = getHsiList().find {
            (it is TipHsi) && item.getType() == it.getTipType()
        }
        if (hsi != null) updateHsiAndRequestTip(hsi, false)
    }

    /**
     * The tip's own source builds the entry, and it is inserted or replaces an equal one.
     */
    override fun onTipAdded(item: TipInfo) {
        val params = TipHsi.Params(getApp(), item)
        updateHsiAndRequestTip(item.getSource().createTipHsi(params), true)
    }

    /** The tip registry's tips are home entries while it shows them. */
    private fun onRegistryTip(tip: Tip, shown: Boolean) = updateHsiAndRequestTip(RegistryTipHsi(getApp(), tip), shown)

    /**
     * Does nothing when there is no widget entry or it is not in the list.
     */
    fun scrollToWidgetHsi() {
        val widgetHsi = widgetHsi ?: return
        getHsiList().forEachIndexed { i, hsi ->
            if (hsi == widgetHsi) {
                getHost().scrollToPosition(i)
                return
            }
        }
    }

    /**
     * A null widget from the group removes the widget entry.
     */
    fun updateWidgetFromHsi() {
        updateWidgetHsi(getApp().getAppGroups().getWidgetGroup().getWidget())
    }

    override fun isRemovable() = false

    override fun onHide() {
        super.onHide()
        getApp().getOverlays().setEnabled(false)
    }

    /**
     * LinkedHashSet drops duplicates and keeps the order, so an item already in the group is
     * processed once.
     */
    override fun onItemAddedToGroup(i: Int, item: LauncherItem) {
        super.onItemAddedToGroup(i, item)
        val items = LinkedHashSet<LauncherItem>()
        items.addAll(getApp().getAppGroups().getGroups()[i].getItems())
        items.add(item)
        refreshItemsAt(i, items)
    }

    override fun onItemRemovedFromGroup(i: Int, item: LauncherItem) {
        super.onItemRemovedFromGroup(i, item)
        val items = LinkedHashSet<LauncherItem>()
        items.addAll(getApp().getAppGroups().getGroups()[i].getItems())
        // The removed item is no longer in the group, so it is added back here to make sure its
        // entry gets re-evaluated.
        items.add(item)
        refreshItemsAt(i, items)
    }

    override fun onQuickSettingsGesture() {
        SystemActions.expandQuickSettings(getApp().getContext())
    }

    override fun onLockGesture() {
        SystemActions.lockScreen(getApp().getContext())
    }

    /**
     * Only the widget slot is handled; replacements in other groups are ignored here.
     */
    override fun onGroupItemReplaced(
        where: Int,
        oldItem: LauncherItem,
        newItem: LauncherItem?
    ) {
        when (where) {
            AppGroups.WIDGET -> updateWidgetHsi(newItem)
        }
    }

    override fun onBoundsChanged(
        group: Int,
        added: List<LauncherItem>,
        updated: List<LauncherItem>,
        removed: Collection<LauncherItem>,
        moved: Collection<LauncherItem>
    ) {
        super.onBoundsChanged(group, added, updated, removed, moved)
        // Moved items are not included. Only added, updated and removed items are re-evaluated.
        val items = LinkedHashSet<LauncherItem>()
        items.addAll(added)
        items.addAll(updated)
        items.addAll(removed)
        refreshItemsAt(group, items)
    }

    /**
     * When there is no listener instance or no media monitor, the session is null, which removes
     * any player.
     */
    private fun refreshMediaPlayer() {
        val nl = NotificationListener.getInstance()
        val media =
            if (nl == null) {
                null
            } else {
                nl.getMediaMonitor()?.getActiveSession()
            }
        updateMediaPlayer(media)
    }

    // rebuild existing items and track the item that needs updating
    private fun refreshItemsAt(i: Int, items: MutableSet<LauncherItem>) {
        if (!initialized) return
        // Both providers hear about the group change before any entry is rebuilt. The items set
        // passed in is extended in place.
        clockHsiProvider.onGroupChanged(i)
        widgetsHsiProvider.onGroupChanged(i)
        if (i != AppGroups.MOST_USED) {
            // also refresh the most used items
            items.addAll(getApp().getAppGroups().getMostUsedGroup().getItems())
        }
        updateItemsAndNotify(items)
    }

    /**
     * The Boolean result of each updateItem is ignored.
     */
    private fun updateItems(items: Collection<LauncherItem>) {
        items.forEach {
            updateItem(it)
        }
    }

    /**
     * Returns false before initialization, or when the item had no entry and no provider accepts
     * it. Otherwise it inserts, replaces in place, or moves the entry. The existing entry is found
     * by a linear scan for the same item. If none is found, pos ends at the list size.
     */
    private fun updateItem(item: LauncherItem): Boolean {
        if (!initialized) return false
        val shown = isShown()
        val newHsi = findHsiForApp(item)
        var existingHsi: HomeInfoHsi? = null
        var pos = 0
        for (hsi in getHsiList()) {
            if (hsi is HomeInfoHsi && hsi.getItem() == item) {
                existingHsi = hsi
                break
            }
            pos++
        }
        if (newHsi == null) {
            if (existingHsi != null) {
                getHsiList().removeAt(pos)
                if (shown) changeListener.notifyItemRemoved(pos)
                return true
            }
            return false
        }
        // The search runs while the old entry is still in the list, so the point may be one too
        // high once that entry is removed.
        var insertPos = binarySearchHsi(newHsi, getHsiList())
        insertPos = BinarySearchUtil.toInsertionIndex(insertPos)
        if (existingHsi == null) {
            getHsiList().add(insertPos, newHsi)
            if (shown) changeListener.notifyItemInserted(insertPos)
        } else if (pos == insertPos) {
            getHsiList()[pos] = newHsi
            if (shown) changeListener.notifyItemChanged(pos)
        } else {
            // Example: list [A, X, B, C], with X at 1 and the new X sorting after C. The search
            // gives 4. Old X compares lower, so after removal the point becomes 3, giving [A, B,
            // C, X'] and a move from 1 to 3.
            val comparison = hsiComparator.compare(existingHsi, newHsi)
            getHsiList().removeAt(pos)
            if (comparison < 0) {
                // the old entry sat before the insertion point, so removing it shifts that point down
                --insertPos
            }
            getHsiList().add(insertPos, newHsi)
            // Moves are reported to the host, not to changeListener.
            if (shown) getHost().notifyItemMoved(pos, insertPos)
        }
        return true
    }

    override fun onSharedPreferenceChanged(sp: SharedPreferences, key: String?) {
        // A null key matches no branch.
        when (key) {
            "dralalio.launcher.key.SHOW_CALENDAR", "dralalio.launcher.key.SHOW_CLOCK" -> reloadClockPrefs()
            "dralalio.launcher.key.GOOGLE_BUTTON" -> {
                setGoogleButton(createGoogleButton())
                // The screen controller refresh lets the new button, or its absence, show up.
                getApp().getScreenController()
                    .refresh(this)
            }
            "dralalio.launcher.key.SWAP_CLOCK_WITH_WIDGET" -> {
                onSwapClockWithWidgetChanged()
            }
            "dralalio.launcher.key.SHOW_MEDIA_PLAYER" -> {
                // The default true matches the field's initial value.
                showMediaPlayer = sp.getBoolean("dralalio.launcher.key.SHOW_MEDIA_PLAYER", true)
                refreshMediaPlayer()
            }
        }
    }

    private fun reloadClockPrefs() {
        showClock = getApp().getPreferences()
            .getBoolean("dralalio.launcher.key.SHOW_CLOCK", true)
        showCalendar = getApp().getPreferences()
            .getBoolean("dralalio.launcher.key.SHOW_CALENDAR", true)
        rebuildClockHsi()
    }

    /**
     * The old clock entry is taken out before the flag changes, and both entries are rebuilt
     * afterwards. When swapped, the layout offset is the available height minus the widget height,
     * clamped. For example, 2000 and 600 give clampOffset(1400); with no widget the height counts
     * as 0. When not swapped it is the default offset.
     */
    private fun onSwapClockWithWidgetChanged() {
        clockHsi?.let {
            updateHsi(it, false)
        }
        swapClockWithWidget = getApp().getPreferences()
            .getBoolean("dralalio.launcher.key.SWAP_CLOCK_WITH_WIDGET", false)
        val homeLayout = getApp().getHomeLayout()
        val offset = if (swapClockWithWidget) {
            // The cast throws ClassCastException if the group's widget is not a WidgetItem.
            val widget = getApp().getAppGroups().getWidgetGroup().getWidget() as WidgetItem?
            val widgetHeight = widget?.getHeight() ?: 0
            homeLayout.clampOffset(
                homeLayout.getAvailableHeight() - widgetHeight
            )
        } else homeLayout.getDefaultOffset()
        homeLayout.setOffset(offset)
        homeLayout.commit()
        rebuildClockHsi()
        updateWidgetFromHsi()
        // After 100 ms a smooth scroll-to-top event is sent on the app's coroutine scope, once the
        // rebuilt entries are in the list.
        getApp().launch {
            delay(100)
            sendEvent(
                getApp().getEvents().getDispatcher(),
                UiEvent.SMOOTH_SCROLL_TO_TOP
            )
        }
    }

    /**
     * Removes each of the seven listeners that init registered.
     */
    override fun onDestroy() {
        super.onDestroy()
        getApp().getAppGroups().getWidgetGroup()
            .removeListener(this)
        getApp().getNotificationRepository()
            .removeListener(this)
        getApp().getAppRepository()
            .removeListener(this)
        prefs.unregisterOnSharedPreferenceChangeListener(this)
        getApp().getIdleTracker()
            .removeListener(this)
        getApp().getTipManager().setListener(null)
        getApp().getTipRegistry().listener = null
    }

    /**
     * A null item removes the widget entry and turns the swap preference off. That write calls
     * onSharedPreferenceChanged on this screen, because it is a registered listener. Finally the
     * player is refreshed if the removed widget belongs to the playing app.
     */
    private fun updateWidgetHsi(item: LauncherItem?) {
        if (item == null) {
            val oldWidgetHsi = widgetHsi ?: return
            updateHsi(oldWidgetHsi, false)
            widgetHsi = null
            // force widget swap to false if widget is removed
            if (swapClockWithWidget) {
                getApp().getPreferences().edit()
                    .putBoolean("dralalio.launcher.key.SWAP_CLOCK_WITH_WIDGET", false).apply()
            }
            val playerApp = NotificationListener.getInstance()
                ?.getMediaMonitor()
                ?.getActiveSession()?.getController()
                ?.packageName
            // show the media player again if the removed widget belonged to the playing app
            if (playerApp == oldWidgetHsi.getWidget().getPackageName()) {
                refreshMediaPlayer()
            }
        } else {
            // a widget of the playing app replaces its media player
            val oldMediaPlayer = mediaPlayerHsi
            // When swapped, the widget gets the available height as its position; otherwise 0.
            val newWidgetHsi = WidgetHsi(
                getApp(),
                item as WidgetItem,
                if (swapClockWithWidget)
                    getApp().getHomeLayout().getAvailableHeight()
                else 0
            )
            updateHsi(newWidgetHsi, true)
            widgetHsi = newWidgetHsi
            // A widget from the same package as the current player makes that player go away.
            if (oldMediaPlayer != null
                && newWidgetHsi.getWidget().getPackageName() == oldMediaPlayer.getPackageName()
            ) setMediaPlayerHsi(null)
        }
    }

    /**
     * Each item is re-evaluated one by one, and then the most-used tip is requested once.
     */
    fun updateItemsAndNotify(items: Collection<LauncherItem>) {
        updateItems(items)
        requestMostUsedTip()
    }

    fun notifyHsiChanged(hsi: MediaPlayerHsi, partial: Boolean) {
        // A missing entry is ignored. With partial only a partial change is posted.
        val pos = binarySearchHsi(hsi, getHsiList())
        if (pos < 0) return
        if (partial) {
            changeListener.notifyItemChangedPartially(pos, 2)
        } else {
            changeListener.notifyItemChanged(pos)
        }
    }

    /**
     * The clock is found by a linear scan. A missing clock is only logged, and only when the list
     * is not empty.
     */
    private fun scrollToClockHsi() {
        val list = getHsiList()
        val size = list.size
        var idx = 0
        while (idx < size) {
            if (list[idx] == clockHsi) {
                getHost().scrollToPosition(idx)
                return
            }
            ++idx
        }
        if (getHsiList().isNotEmpty()) {
            logException(RuntimeException("AtAGlanceHsi not found, hsiList: " + getHsiList()))
        }
    }

    /**
     * Requests the most-used tip again while that tutorial is enabled.
     */
    private fun requestMostUsedTip() {
        if (showMostUsedTutorial) {
            getApp().getTipManager().requestTip(
                TipType.MOST_USED_EXPLANATION,
                this
            )
        }
    }

    /**
     * Sorts by category ordinal first and then by getOrder(); for example, ordinals 2 and 5 give
     * -3, so the first entry comes first. Both casts throw if an entry is not a HomeHsi.
     */
    class HsiComparator : Comparator<Hsi> {
        override fun compare(a: Hsi, b: Hsi): Int {
            a as HomeHsi
            b as HomeHsi
            val byCategory = a.getCategory().ordinal - b.getCategory().ordinal
            if (byCategory != 0) return byCategory
            return a.getOrder() - b.getOrder()
        }
    }

}
