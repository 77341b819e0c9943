package app.purchase

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A contextual profile, a row of the ContextualProfile table. Its feed_type is the id of the Feed
 * rows (type 2) that hold its items; given in order of creation, it is also its sort position.
 */
@Entity(tableName = "ContextualProfile", indices = [Index(value = ["uuid"], unique = true)])
class Profile(
    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "feed_type") var sortPosition: Int = 0,
    val uuid: String,
    val flags: Int = 0,
    @ColumnInfo(name = "creation_time") val creationTime: Long,
    @ColumnInfo(name = "last_trigger_time") val lastTriggerTime: Long = 0
) {
    fun getId() = sortPosition

    @Ignore
    var items: List<ProfileItem> = emptyList()
}
