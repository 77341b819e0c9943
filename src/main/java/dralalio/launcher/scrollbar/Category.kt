package dralalio.launcher.scrollbar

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
