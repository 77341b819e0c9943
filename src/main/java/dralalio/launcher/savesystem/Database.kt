/*
 * Declares the Room schema as ten entity tables at version 47, with no exported schema. Each
 * abstract accessor returns one DAO, and Room generates the implementations.
 */
package dralalio.launcher.savesystem

import androidx.room.RoomDatabase
import app.purchase.Profile
import app.purchase.ProfileItem
import app.purchase.ProfileRepository

/**
 * The Room database that DatabaseProvider opens. Version 47: the 48->47 step lets a database
 * already at 48 open under it.
 */
@androidx.room.Database(
    entities = [ProfileItem::class, App::class, Widget::class, Shortcut::class, Oc::class, Post::class,
        VoteOption::class, Purchase::class, CustomIcon::class, Profile::class],
    version = 47,
    exportSchema = false
)
abstract class Database : RoomDatabase() {
    abstract fun getLaunchDao(): LaunchDao

    abstract fun iconDao(): IconDao

    abstract fun widgetDao(): WidgetDao

    /**
     * Listed among the DAO accessors, so Room needs ProfileRepository to be a DAO type.
     */
    abstract fun profileRepository(): ProfileRepository

    abstract fun appDao(): AppDao

    abstract fun postDao(): PostDao

    abstract fun purchaseDao(): PurchaseDao

    abstract fun customIconDao(): CustomIconDao
}
