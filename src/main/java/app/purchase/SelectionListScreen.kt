/*
 * Builds a selectable app list and keeps the user's ordered selection in memory, handing it back
 * through applySelection. updateHsiListAndScrollbarAsync works from a copy of the selection and
 * builds rows off the main thread: a header, an optional footer, the selected apps, up to eight
 * ranked suggestions, then every candidate app. setSelected and onItemMoved change selectedItems
 * directly. needsInitialLoad and refresh push that list back to subclasses.
 */
package app.purchase

import dralalio.launcher.R
import dralalio.launcher.core.AppContainer
import dralalio.launcher.scrollbar.ScrollbarItem
import dralalio.launcher.scrollbar.ScrollbarList
import dralalio.launcher.scrollbar.ScrollbarType
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal abstract class SelectionListScreen(
    appContainer: AppContainer,
    host: ScreenHost,
    items: List<AppListItem>,
    private val reorderable: Boolean
) : ListScreen(appContainer, host, arrayOf(4, 9)) {

  private val initialItems = items

  /**
   * Starts as a copy of the given items, so later toggles never change initialItems.
   */
  private val selectedItems = ArrayList(initialItems)

  private val headerBadge = Badge(screenContext, R.drawable.ic_done_24dp)

  private val currentSelectionItem = ScrollbarItem(
      screenContext.getDrawable(R.drawable.ic_done_24dp),
      appContainer.context.getString(R.string.section_current_selection),
      ScrollbarType.SELECTED)

  private val suggestionsItem = ScrollbarItem(
      screenContext.getDrawable(R.drawable.ic_light_bulb_24dp),
      appContainer.context.getString(
          R.string.add_favorites_suggestions_title), ScrollbarType.SUGGESTIONS)

  /**
   * Makes the first needsInitialLoad call apply the starting selection instead of loading.
   */
  private var initialLoadDone = false

  private var suggestionsOnly = false

  /**
   * Counts only the candidate apps, not the header, footer, selected or suggestion rows.
   */
  var totalCount = 0
    private set

  override fun getHeaderBadge() = headerBadge

  open fun getFooterItem(): ItemTouchInfo? = null

  override suspend fun updateHsiListAndScrollbarAsync() {
    // A copy taken on the main thread, so a toggle while the list builds does not change it.
    val selectedItems = ArrayList(selectedItems)
    val result = withContext(Dispatchers.IO) {
      val allItems = if (isSuggestionsOnly()) {
        appContainer.appGroups.getMostUsedGroup().getItems()
      } else {
        appContainer.appList.items.filter { isSelectable(it) }
      }

      // Top sorted items, without the initial ones and those already selected
      val newSelectableItems = sortAndLimit(allItems).minus(initialItems).filter {
        isSelectable(it) && !selectedItems.contains(it)
      }

      // The extra two slots are for the header and the optional footer.
      val list = ScrollbarList(appContainer, allItems.size + newSelectableItems.size + 2).also { list ->
        list.add(ScrollbarHeader(appContainer, appContainer.screenHost.scope))

        getFooterItem()?.let {
          list.add(it)
        }

        selectedItems.forEach {
          list.add(SelectItem(appContainer, this@SelectionListScreen, it, true,
              StableKey.singleDimensionStableKey(it), currentSelectionItem, reorderable))
        }

        newSelectableItems.forEach {
          list.add(SelectItem(appContainer, this@SelectionListScreen, it, false,
              StableKey.singleDimensionStableKey(it), suggestionsItem, false))
        }

        // Every candidate appears again here, so a selected app gets both a current-selection row
        // and a plain row showing it as checked.
        allItems.forEach {
          list.add(SelectItem(appContainer, this@SelectionListScreen, it,
              selectedItems.contains(it), reorderable = false))
        }
      }

      list to allItems.size
    }

    items = result.first.items
    sections = result.first.sections
    totalCount = result.second
  }

  open fun isSelectable(item: AppListItem) = true

  override fun getSubtitle(): CharSequence? {
    val count = selectedItems.size
    return appContainer.context.resources.getQuantityString(
        R.plurals.select_apps, count, count)
  }

  open fun isSuggestionsOnly() = suggestionsOnly

  override fun refresh() {
    super.refresh()
    applySelection(selectedItems)
  }

  fun getSelectedItems(): List<AppListItem> = selectedItems

  /**
   * Returns false, so no move happens, unless reordering is on and both rows hold models that are
   * in the selection.
   */
  override fun onItemMoved(fromPosition: Int, toPosition: Int): Boolean {
    if (!reorderable) {
      return false
    }

    val from = items[fromPosition] as? BaseListItem ?: return false
    val to = items[toPosition] as? BaseListItem ?: return false
    val fromInSelected = selectedItems.indexOf(from.model)
    val toInSelected = selectedItems.indexOf(to.model)

    if (!selectedItems.contains(from.model) || !selectedItems.contains(to.model)) {
      return false
    }

    // Swapping the rows and the selection together keeps the displayed order and the saved order
    // the same.
    Collections.swap(items, fromPosition, toPosition)
    Collections.swap(selectedItems, fromInSelected, toInSelected)
    adapter.handleDrop(fromPosition, toPosition)
    return true
  }

  abstract fun applySelection(items: List<AppListItem>)

  /**
   * The first call applies the selection and reports that no load is needed. Later calls defer to
   * ListScreen.
   */
  override fun needsInitialLoad(): Boolean {
    if (!initialLoadDone) {
      initialLoadDone = true
      applySelection(selectedItems)
      return false
    } else {
      return super.needsInitialLoad()
    }
  }

  /**
   * Adding an item that is already selected, or removing one that is not, does nothing and sends
   * no change notice.
   */
  fun setSelected(item: AppListItem, selected: Boolean) {
    if (selected) {
      if (!selectedItems.contains(item)) {
        selectedItems.add(item)
        notifyChanged()
      }
    } else {
      if (selectedItems.remove(item)) {
        notifyChanged()
      }
    }
  }

  /**
   * Sorts a copy and keeps at most the first eight. With 12 apps, positions 0 to 7 come back.
   */
  protected open fun sortAndLimit(items: List<AppListItem>): List<AppListItem> {
    val allItems = ArrayList(items)
    allItems.sortWith(ItemOrderComparator.DEFAULT_ORDER)
    return if (allItems.size > 8) allItems.subList(0, 8) else allItems
  }

  internal class ItemOrderComparator : Comparator<AppListItem> {
    companion object {
      val DEFAULT_ORDER = ItemOrderComparator()
    }

    override fun compare(a: AppListItem, b: AppListItem): Int {
      var cmp: Int

      // Higher sort order comes first. If a has 3 and b has 5, the result is 2, so b goes before
      // a.
      cmp = b.getSortOrder() - a.getSortOrder()
      if (cmp != 0) {
        return cmp
      }

      cmp = b.getUpdates() - a.getUpdates()
      if (cmp != 0) {
        return cmp
      }

      cmp = a.label.compareTo(b.label)
      if (cmp != 0) {
        return cmp
      }

      // Ordering is sort order descending, then updates descending, then label ascending,
      // then id descending.
      return b.itemData.id - a.itemData.id
    }
  }

  companion object
}
