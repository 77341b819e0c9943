package app.purchase

interface ItemSelectionListener : BaseSelectionListener {
    /**
     * Each callback takes the affected item's view holder.
     */
    fun setChecked(holder: ItemViewHolders.ItemViewHolder, check: Boolean)
    fun onSelected(holder: ItemViewHolders.ItemViewHolder)
    fun onDeselected(holder: ItemViewHolders.ItemViewHolder)
}
