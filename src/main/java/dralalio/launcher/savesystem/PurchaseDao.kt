/*
 * Room queries that list, upsert by purchase token, and delete Purchase rows, matching a row by
 * its key.
 */
package dralalio.launcher.savesystem

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface PurchaseDao {
    @Query("SELECT * FROM Purchase")
    fun getAll(): List<Purchase>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(purchase: Purchase)

    @Delete
    fun delete(purchase: Purchase)
}
