package dralalio.launcher.search

import app.purchase.ButtonState
import app.purchase.ClockHost
import app.purchase.HomeScreen
import app.purchase.ItemTouchInfo
import app.purchase.ScreenType
import dralalio.launcher.core.AppContainer

/** Search over the home screen: the list keeps showing home's rows. */
class SearchState(app: AppContainer, @Suppress("UNUSED_PARAMETER") home: HomeScreen) : ButtonState(app, ScreenType.SEARCH) {
    override fun isVisible() = false
}

/** A search result row; a click runs it. */
abstract class SearchItem(container: AppContainer, viewType: Int, itemId: Long) : ItemTouchInfo(container, viewType, itemId)

/** The home's search bar: no search field exists in the tree, so it only keeps its listeners. */
class SearchBar {
    private val listeners = ArrayList<ClockHost.Listener>()

    fun addListener(listener: ClockHost.Listener) {
        listeners.add(listener)
    }
}

class Workspace {
    val searchBar = SearchBar()
}
