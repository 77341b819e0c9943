package dralalio.launcher.scrollbar

import android.graphics.drawable.Drawable
import app.purchase.FlexibleListItem
import app.purchase.ItemTouchInfo
import dralalio.launcher.core.AppContainer

/** The section an item is listed under; sections sort by their key. */
abstract class Category(val key: String) : Comparable<Category> {
    override fun compareTo(other: Category): Int = key.compareTo(other.key)
}

/** The scrollbar's letter section of a sort name: its first letter, or "#" for any other start. */
class ScrollbarPosition(sortName: String) :
    Category(sortName.take(1).uppercase().takeIf { it.isNotEmpty() && it[0].isLetter() } ?: "#")

/** What the app list's scrollbar shows. */
class ScrollbarModel

/** The container's scrollbar: the model the list and its tiles share. */
class ScrollbarState {
    val model = ScrollbarModel()
}

/** The section a row scrolls under. */
typealias ScrollState = Category

enum class ScrollbarType { FAVORITES, SELECTED, SUGGESTIONS }

/** A named section with an icon, in place of a letter. */
class ScrollbarItem(val icon: Drawable?, val title: String, val type: ScrollbarType) : Category(type.name)

typealias ScrollbarHeader = ScrollbarItem

/** The app drawer's rows in sections: each header or change of category starts one. */
class Scrollbar(@Suppress("UNUSED_PARAMETER") app: AppContainer, capacity: Int) {
    val sections: MutableList<ItemTouchInfo> = ArrayList(capacity + 3)
    val sizes = ArrayList<Int>()
    private var current: ScrollState? = null

    fun addSectionHeader(header: ScrollbarHeader) {
        current = header
        sizes += 0
    }

    /** The first row. */
    fun setTouchInfo(row: ItemTouchInfo) = addItem(row)

    fun addItem(row: ItemTouchInfo) {
        val category = (row as? FlexibleListItem)?.scrollState
        if (category != null && category.key != current?.key) {
            current = category
            sizes += 0
        }
        if (sizes.isEmpty()) sizes += 0
        sizes[sizes.size - 1]++
        sections += row
    }
}

/** A list screen's rows and its named sections. */
class ScrollbarList(@Suppress("UNUSED_PARAMETER") app: AppContainer, capacity: Int) {
    val items: MutableList<ItemTouchInfo> = ArrayList(capacity)
    val sections = ArrayList<ScrollbarItem>()

    fun add(row: ItemTouchInfo) {
        val section = (row as? FlexibleListItem)?.scrollState as? ScrollbarItem
        if (section != null && section !in sections) sections += section
        items += row
    }
}
