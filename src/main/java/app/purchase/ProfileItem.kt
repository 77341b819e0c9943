package app.purchase

import androidx.room.ColumnInfo
import androidx.room.Entity

/**
 * A row of the Feed table: the item (id and type) at [itemIndex] of the feed [id] of [type].
 * A profile's items have its feed_type as id and type 2.
 */
@Entity(tableName = "Feed", primaryKeys = ["id", "type", "item_index"])
class ProfileItem(
    val id: Int,
    val type: Int,
    @ColumnInfo(name = "item_id") val itemId: Int,
    @ColumnInfo(name = "item_type") val itemType: Int,
    @ColumnInfo(name = "item_index") val itemIndex: Int
)
