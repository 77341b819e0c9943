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

    /** Whether an app of [packageName] is recorded (installed, opened or not). */
    @Query("SELECT EXISTS(SELECT 1 FROM App WHERE package_name = :packageName)")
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

    /** The stored home widget, if any. */
    @Query("SELECT * FROM Widget LIMIT 1")
    fun get(): Widget?
}

@Dao
interface CustomIconDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun save(icon: CustomIcon)

    /** The icon picked for an item under the launcher's icon pack [pack] ("" for none). */
    @Query("SELECT * FROM CustomIcon WHERE item_id = :id AND item_type = :type AND launcher_icon_pack_package_name = :pack AND suggestion_index = 0")
    fun get(id: Int, type: Int, pack: String): CustomIcon?

    /** The picks not uploaded yet (flag 1 marks an uploaded one), with their app's component. */
    @Query("SELECT CustomIcon.*, App.package_name, App.class_name FROM CustomIcon JOIN App ON App.id = CustomIcon.item_id WHERE CustomIcon.item_type = 0 AND CustomIcon.flags & 1 = 0")
    fun notUploaded(): List<CustomIconUpload>

    @Query("UPDATE CustomIcon SET flags = flags | 1 WHERE item_id = :id AND item_type = :type AND launcher_icon_pack_package_name = :pack AND suggestion_index = :index")
    fun markUploaded(id: Int, type: Int, pack: String, index: Int)
}

/** A custom icon with the component of its app, to upload. */
class CustomIconUpload(
    @androidx.room.Embedded val icon: CustomIcon,
    @androidx.room.ColumnInfo(name = "package_name") val packageName: String,
    @androidx.room.ColumnInfo(name = "class_name") val className: String
)
