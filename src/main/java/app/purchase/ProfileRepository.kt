package app.purchase

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

/** The contextual profiles and their items (Feed rows). */
@Dao
abstract class ProfileRepository {
    @get:Query("SELECT * FROM ContextualProfile ORDER BY feed_type")
    abstract val items: List<Profile>

    @Query("SELECT * FROM ContextualProfile WHERE uuid = :uuid")
    abstract fun findByUuid(uuid: String): Profile?

    /** Stores a new profile and returns its feed_type, which AUTOINCREMENT never hands out twice. */
    @Insert
    abstract fun nextSortPosition(profile: Profile): Long

    /** The items of the feed, in order; low is the item id and high its type. */
    @Query("SELECT item_id AS low, item_type AS high FROM Feed WHERE id = :id AND type = :type ORDER BY item_index")
    abstract fun getInfoIds(id: Int, type: Int): List<PackedCoordinates>

    /** Clears the feed's rows, for saveItems to write the current ones. */
    @Query("DELETE FROM Feed WHERE id = :id AND type = :type")
    abstract fun save(id: Int, type: Int)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun saveItems(items: List<ProfileItem>)

    /** Writes [items] as the feed's rows, in order, and returns the rows. */
    @Transaction
    open fun replaceItems(id: Int, type: Int, items: List<ProfileItem>): List<ProfileItem> {
        save(id, type)
        return items.mapIndexed { index, item -> ProfileItem(id, type, item.itemId, item.itemType, index) }.also { saveItems(it) }
    }
}
