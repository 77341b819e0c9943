package dralalio.launcher.savesystem

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface LaunchDao {
    /** Ids of the apps launched since [since], the most recent first. */
    @Query("SELECT item_id FROM Oc WHERE date >= :since AND item_type = 0 GROUP BY item_id ORDER BY MAX(date) DESC LIMIT :limit")
    fun getIds(since: Long, limit: Int): List<Int>

    /** Whether a launch of an app of [packageName] is recorded. */
    @Query("SELECT EXISTS(SELECT 1 FROM Oc JOIN App ON App.id = Oc.item_id WHERE Oc.item_type = 0 AND App.package_name = :packageName)")
    fun hasPackage(packageName: String): Boolean

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun recordLaunch(launch: Oc)

    /** One more launch in the app's usage count. */
    @Query("UPDATE App SET usage = usage + 1 WHERE id = :id")
    fun countLaunch(id: Int)

    @Query("SELECT MAX(date) FROM Oc WHERE item_type = 0 AND item_id = :id")
    fun lastLaunch(id: Int): Long?
}

@Dao
interface IconDao {
    @Query("SELECT icon FROM App WHERE id = :id")
    fun getIconBytes(id: Int): ByteArray?
}

@Dao
interface WidgetDao {
    @Query("UPDATE Widget SET flags = :flags WHERE id = :id")
    fun updateFlags(id: Int, flags: Int)

    @Query("UPDATE Widget SET width = :width, height = :height WHERE id = :id")
    fun updateSize(id: Int, width: Int, height: Int)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(widget: Widget)

    @Query("DELETE FROM Widget WHERE id = :id")
    fun delete(id: Int)
}
