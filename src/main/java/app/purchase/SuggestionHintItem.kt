/*
 * Touchable text tile whose message is picked once from its hint kind and written into a text view
 * holder when bound.
 */
package app.purchase

import android.content.Context
import dralalio.launcher.R
import dralalio.launcher.core.AppContainer

class SuggestionHintItem(
    appContainer: AppContainer,
    hintKind: HintKind,
) : ItemTouchInfo(
        appContainer,
        14,
        Hashes.hashOf( hintKind)
)
{
    enum class HintKind
    {
        ADD_FAVORITES,
        EDIT_HOME_FAVORITES,
        EDIT_HOME_SUGGESTIONS,
        EDIT_HOME_MEDIA
    }

    private val text: String

    init
    {
        // Resolved during construction, so the text stays fixed for this item's lifetime.
        val context: Context = getContext()
        this.text = when (hintKind)
        {
            // Quantity 8 both selects the plural form and fills the format argument.
            HintKind.ADD_FAVORITES -> context.resources.getQuantityString(
                    R.plurals.add_favorites_recommendation_count,
                    8,
                    8)
            HintKind.EDIT_HOME_FAVORITES -> context.getString(
                    R.string.category_favorites_description_edit)
            HintKind.EDIT_HOME_SUGGESTIONS -> context.getString(
                    R.string.category_suggestions_description_edit)
            HintKind.EDIT_HOME_MEDIA -> context.getString(R.string.app_options_music_summary)
        }
    }

    override fun bindViewHolder(
        holder: TileAdapter.ItemViewHolder,
    )
    {
        // Only TextViewHolder is accepted; any other holder makes require throw
        // IllegalArgumentException.
        require(holder is TileAdapter.TextViewHolder)
        holder.textView().text = text
    }
}
