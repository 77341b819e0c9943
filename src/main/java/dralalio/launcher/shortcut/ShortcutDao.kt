/*
 * Declares the data access operations for stored shortcuts. Lookups by component, package, group,
 * rank or id return entities, item views or ids, and the remaining operations insert, update,
 * delete and reposition entries. The one default method, insertItems, turns log entries into
 * position updates.
 */
package dralalio.launcher.shortcut

import common.ShortcutLog

interface ShortcutDao {

    fun findIdByComponent(packageName: String, className: String, userId: Long): Int?

    fun findOne(packageName: String, className: String, userId: Long): ShortcutEntity

    fun findById(id: Int): ShortcutEntity

    fun getAllItems(): List<ShortcutItem>

    fun getAllShortcuts(): List<ShortcutEntity>

    fun getRecentShortcuts(): List<ShortcutEntity>

    fun getVisibleShortcuts(): List<ShortcutEntity>

    fun findIdsByPackage(packageName: String, userId: Long): IntArray

    fun findIdsByGroup(group: Int): List<Int>

    fun findByActivity(packageName: String, className: String, userId: Long): List<ShortcutEntity>

    fun findIdByPackage(packageName: String, userId: Long): Int?

    fun findByComponent(packageName: String, className: String, userId: Long): List<ShortcutEntity>

    fun findIdByRank(rank: Long): Int?

    fun findByRank(rank: Long): List<ShortcutEntity>

    fun findItemsByPackage(packageName: String, userId: Long): List<ShortcutItem>

    fun insert(model: ShortcutEntity)

    fun insertAll(model: List<ShortcutEntity>)

    fun clearAll()

    fun deleteById(id: Int)

    fun deleteByIds(ids: List<Int>)

    fun deleteIds(ids: IntArray)

    fun update(model: ShortcutEntity)

    fun updateAll(model: List<ShortcutEntity>)

    fun delete(model: ShortcutEntity)

    fun updatePosition(targetLocation: Int, index: Int)

    /**
     * Entries are applied one at a time in list order. check throws IllegalStateException at the
     * first bad entry, and entries before it keep their updated positions. The packed location's
     * low part becomes targetLocation and the entry's position becomes the index.
     */
    fun insertItems(entries: List<ShortcutLog.Entry>) {
        for (item in entries) {
            val location = item.getLocation().getPacked()
            // every entry must have a high part of 2
            check(location.high == 2)
            updatePosition(location.low, item.getPosition())
        }
    }
}
