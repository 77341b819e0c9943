/*
 * Room queries that read, replace and delete App rows, and list Post titles newest first.
 */
package dralalio.launcher.savesystem

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface AppDao {
    @Query("SELECT * FROM App")
    fun getAll(): List<App>

    /**
     * REPLACE overwrites a row with the same id or the same unique component.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun save(app: App)

    @Query("DELETE FROM App WHERE id = :id")
    fun delete(id: Int)
}

@Dao
interface PostDao {
    @Query("SELECT title FROM Post ORDER BY timestamp DESC")
    fun titles(): List<String>
}
