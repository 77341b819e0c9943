/*
 * Callbacks for checking, selecting and deselecting a tile item view holder.
 */
package app.purchase

interface ItemSelectionListener : BaseSelectionListener {
    fun setChecked(holder: TileAdapter.ItemViewHolder, check: Boolean)
    fun onSelected(holder: TileAdapter.ItemViewHolder)
    fun onDeselected(holder: TileAdapter.ItemViewHolder)
}
