/*
 * Builds the app's Room database and supplies hand-written SQL steps that carry a stored schema
 * from version 40 up to 48, plus one step from 48 back to 47. createDatabase registers all of
 * these steps with the builder. When the database is first opened, Room chains the steps that lead
 * from the stored version to the version declared on Database and runs each step's SQL in order.
 * MigrationAdapter turns a lambda into a Migration, so each step is only a block of execSQL calls
 * on the open database.
 */
package dralalio.launcher.savesystem

import android.content.Context
import android.os.Process
import android.os.UserManager
import androidx.room.Room
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

object DatabaseProvider {
    /**
     * Each call builds a new Room instance on the database file named "DataBase"; nothing is
     * cached in this object. After a chain of steps, Room checks the resulting tables against the
     * schema it expects, so any change to an entity must match the SQL written here.
     */
    fun createDatabase(context: Context): Database {
        return Room
            .databaseBuilder(context, Database::class.java, "DataBase")
            .addMigrations(
                MigrationAdapter(40, 41) {
                    // From 40 to 41 the only change is dropping this index; the NShortcutEntity
                    // table and its rows stay as they were.
                    it.execSQL("DROP INDEX index_NShortcutEntity_shortcut_id")
                },
                MigrationAdapter(41, 42) {
                    // The NOT NULL column needs a default so that existing rows can be filled;
                    // they all get rank 0.
                    it.execSQL("ALTER TABLE AppEntity ADD COLUMN rank INTEGER NOT NULL DEFAULT 0")
                },
                MigrationAdapter(42, 43) {
                    // The context captured from createDatabase is used inside the migration to
                    // look up the serial number of the user running the process.
                    val userManager = context.getSystemService(Context.USER_SERVICE) as UserManager
                    val userNumberField =
                        userManager.getSerialNumberForUser(Process.myUserHandle())
                    // The serial number is put into the SQL as the column default, so every
                    // existing row is tagged with the current user; for example, a serial of 10
                    // gives all old rows user = 10.
                    it.execSQL("ALTER TABLE ShortcutEntity ADD COLUMN user INTEGER NOT NULL DEFAULT $userNumberField")
                    it.execSQL("ALTER TABLE WidgetEntity ADD COLUMN user INTEGER NOT NULL DEFAULT $userNumberField")
                    it.execSQL("ALTER TABLE AppEntity ADD COLUMN user INTEGER NOT NULL DEFAULT $userNumberField")
                    it.execSQL("ALTER TABLE NSCEntity ADD COLUMN user INTEGER NOT NULL DEFAULT $userNumberField")
                    // The old unique index on package and class only would stop one app from being
                    // stored for two users. It is replaced by an index that also covers user.
                    it.execSQL("DROP INDEX index_AppEntity_package_name_class_name")
                    it.execSQL("CREATE UNIQUE INDEX index_AppEntity_package_name_class_name_user ON `AppEntity` (package_name, class_name, user)")
                },
                MigrationAdapter(43, 44) {
                    // Moves the data of the old *Entity tables into the new tables and drops the old ones.
                    it.execSQL("CREATE TABLE IF NOT EXISTS Feed ( 'id' INTEGER NOT NULL, 'type' INTEGER NOT NULL, 'item_id' INTEGER NOT NULL, 'item_type' INTEGER NOT NULL,'item_index' INTEGER NOT NULL, PRIMARY KEY('id','type','item_index'))")
                    it.execSQL("CREATE TABLE IF NOT EXISTS App ( 'id' INTEGER NOT NULL, 'package_name' TEXT NOT NULL, 'class_name' TEXT NOT NULL, 'user' INTEGER NOT NULL, 'flags' INTEGER NOT NULL, 'icon' BLOB NOT NULL, 'icon_color' INTEGER NOT NULL, 'version_code' 'INTEGER' NOT NULL, 'install_date' INTEGER NOT NULL, 'added_to_db_date' INTEGER NOT NULL, 'last_updated_date' INTEGER NOT NULL, 'label' TEXT NOT NULL, 'normalized_label' TEXT NOT NULL, 'categories' INTEGER NOT NULL, 'store_cat' INTEGER NOT NULL, 'usage' INTEGER NOT NULL, 'rank' INTEGER NOT NULL, PRIMARY KEY(id))")
                    it.execSQL("CREATE TABLE IF NOT EXISTS Widget ( 'id' INTEGER NOT NULL, 'package_name' TEXT NOT NULL, 'class_name' TEXT NOT NULL, 'user' INTEGER NOT NULL, 'time_stamp' INTEGER NOT NULL, 'widget_id' INTEGER NOT NULL, 'width' INTEGER NOT NULL, 'height' INTEGER NOT NULL, 'alignment' INTEGER NOT NULL, 'label' TEXT NOT NULL, 'normalized_label' TEXT NOT NULL, 'flags' INTEGER NOT NULL, PRIMARY KEY(`id`))")
                    it.execSQL("CREATE TABLE IF NOT EXISTS Shortcut( 'id' INTEGER NOT NULL, 'package_name' TEXT NOT NULL, 'class_name' TEXT, 'user' INTEGER NOT NULL, 'shortcut_id' TEXT NOT NULL, 'launch_intents' TEXT NOT NULL, 'categories' TEXT NOT NULL, 'label' TEXT NOT NULL, 'normalized_label' TEXT NOT NULL, 'flags' INTEGER NOT NULL, 'icon' BLOB, 'icon_color' INTEGER NOT NULL, 'custom_icon' BLOB, 'custom_icon_color' INTEGER NOT NULL, 'time_stamp' INTEGER NOT NULL, 'type' INTEGER NOT NULL, 'fallback_app_id' INTEGER NOT NULL, 'app_id' INTEGER NOT NULL, 'usage' INTEGER NOT NULL, 'icon_res' TEXT, 'long_label' TEXT, 'rank' INTEGER NOT NULL, 'disabled_message' TEXT, 'disabled_reason' INTEGER NOT NULL, PRIMARY KEY(`id`))")
                    it.execSQL("CREATE TABLE IF NOT EXISTS Oc ( 'date' INTEGER NOT NULL, 'item_id' INTEGER NOT NULL, 'item_type' INTEGER NOT NULL, 'flags' INTEGER NOT NULL, PRIMARY KEY('date'))")
                    // Only FeedEntity, AppEntity and OcEntity rows are copied. Widget and Shortcut
                    // are created empty, and the old widget, shortcut and NSC tables are dropped
                    // further down without their rows being read. Here feed_type becomes id,
                    // feed_index becomes item_index, the old id and type become item_id and
                    // item_type, and type is set to 0 for every row.
                    it.execSQL("INSERT INTO Feed (id, type, item_index, item_id, item_type) SELECT feed_type, 0, feed_index, id, type FROM FeedEntity")
                    // Old columns are renamed on the way: icon_color_vibrant to icon_color,
                    // usage_rank to usage, app_type to categories, modified_icon to icon, and
                    // corrected_label to normalized_label. store_cat starts at 0.
                    it.execSQL("INSERT INTO App (id, package_name, class_name, user, flags, icon_color, version_code, install_date, added_to_db_date, last_updated_date, usage ,rank, store_cat, categories,icon,label,normalized_label) SELECT id, package_name, class_name, user, flags, icon_color_vibrant, version_code, install_date, added_to_db_date, last_updated_date, usage_rank, rank, 0, app_type, modified_icon, label, corrected_label FROM AppEntity")
                    // Each copied row gets item_type 0 and flags 1. Because date is the primary
                    // key, each copied date must be distinct.
                    it.execSQL("INSERT INTO Oc (date, item_id, item_type, flags) SELECT date, id, 0, 1 FROM OcEntity")
                    // This renumbering runs after the copy, so it acts on the rows that were just
                    // moved from FeedEntity.
                    it.execSQL("UPDATE Feed SET id = 7 WHERE id = 24")
                    it.execSQL("DROP TABLE AppEntity")
                    it.execSQL("DROP TABLE FeedEntity")
                    it.execSQL("DROP TABLE WidgetEntity")
                    it.execSQL("DROP TABLE NSCEntity")
                    it.execSQL("DROP TABLE ShortcutEntity")
                    it.execSQL("DROP TABLE OcEntity")
                    // The unique index is created after the rows are inserted, so it also applies
                    // to the rows that were copied. Dropping AppEntity removes that table's own
                    // index, so this one carries the same package, class and user uniqueness over
                    // to App.
                    it.execSQL("CREATE UNIQUE INDEX app_entity_pcu_index ON App (package_name, class_name, user)")
                },
                MigrationAdapter(44, 45) {
                    // Shifts the stored widget alignment values down by one.
                    it.execSQL("UPDATE Widget SET alignment = 0 WHERE alignment = 1")
                    // The order matters. If 2 were turned into 1 first, the next statement would
                    // also turn those rows into 0. As written, 1 becomes 0 and then 2 becomes 1.
                    it.execSQL("UPDATE Widget SET alignment = 1 WHERE alignment = 2")
                },
                MigrationAdapter(45, 46) {
                    it.execSQL("CREATE TABLE IF NOT EXISTS Post ('id' INTEGER NOT NULL, 'title' TEXT NOT NULL, 'type' TEXT NOT NULL, 'timestamp' INTEGER NOT NULL, 'img_url' TEXT, 'content' TEXT, 'flags' INTEGER NOT NULL, PRIMARY KEY('id'))")
                    // Deleting a Post or changing its id cascades to its vote options. The index
                    // on post, created next, serves lookups by post.
                    it.execSQL("CREATE TABLE IF NOT EXISTS VoteOption ('id' INTEGER NOT NULL, 'post' INTEGER NOT NULL, 'data' TEXT NOT NULL, PRIMARY KEY('id'), FOREIGN KEY('post') REFERENCES 'Post'('id') ON UPDATE CASCADE ON DELETE CASCADE)")
                    it.execSQL("CREATE INDEX index_VoteOption_post ON VoteOption ('post')")
                    it.execSQL("CREATE TABLE IF NOT EXISTS Purchase ('purchase_token' TEXT NOT NULL,'sku' TEXT NOT NULL, 'purchase_time' INTEGER NOT NULL, 'order_id' TEXT NOT NULL, 'jwt' TEXT, 'flags' INTEGER NOT NULL, PRIMARY KEY('purchase_token'))")

                    // Rebuilds the Shortcut table with an autoincrement primary key and the original label/icon columns.
                    it.execSQL("CREATE TABLE IF NOT EXISTS ShortcutNew (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `package_name` TEXT NOT NULL, `class_name` TEXT, `user` INTEGER NOT NULL, `shortcut_id` TEXT NOT NULL, `launch_intents` TEXT NOT NULL, `categories` TEXT NOT NULL, `label` TEXT NOT NULL, `original_label` TEXT, `normalized_label` TEXT NOT NULL, `flags` INTEGER NOT NULL, `icon` BLOB, `icon_color` INTEGER NOT NULL, `original_icon` BLOB, `original_icon_color` INTEGER NOT NULL, `time_stamp` INTEGER NOT NULL, `type` INTEGER NOT NULL, `fallback_app_id` INTEGER NOT NULL, `app_id` INTEGER NOT NULL, `usage` INTEGER NOT NULL, `icon_res` TEXT, `long_label` TEXT, `rank` INTEGER NOT NULL)")
                    // Rows keep their existing ids. The new original_label and original_icon start
                    // as NULL, and original_icon_color starts at 0. The old custom_icon,
                    // custom_icon_color, disabled_message and disabled_reason values are not
                    // carried over.
                    it.execSQL("INSERT INTO ShortcutNew (id, package_name, class_name, user, shortcut_id, launch_intents, categories, label, original_label, normalized_label, flags, icon, icon_color, original_icon, original_icon_color, time_stamp, type, fallback_app_id, app_id, usage, icon_res, long_label, rank) SELECT id, package_name, class_name, user, shortcut_id, launch_intents, categories, label, NULL,           normalized_label, flags, icon, icon_color, NULL,          0,                   time_stamp, type, fallback_app_id, app_id, usage, icon_res, long_label, rank FROM Shortcut")
                    // The old table is dropped before the rename because the new name must be
                    // free.
                    it.execSQL("DROP TABLE Shortcut")
                    it.execSQL("ALTER TABLE ShortcutNew RENAME TO Shortcut")
                },
                MigrationAdapter(46, 47) {
                    it.execSQL(
                        """
                        CREATE TABLE IF NOT EXISTS CustomIcon (
                            'item_id' INTEGER NOT NULL,
                            'item_type' INTEGER NOT NULL,
                            'flags' INTEGER NOT NULL,
                            'icon_icon_pack_package_name' TEXT NOT NULL,
                            'icon_resource_name' TEXT,
                            'icon' BLOB,
                            'icon_color' INTEGER NOT NULL,
                            'launcher_icon_pack_package_name' TEXT NOT NULL,
                            'suggestion_index' INTEGER NOT NULL,
                            'version' INTEGER NOT NULL,
                            PRIMARY KEY ('item_id', 'item_type', 'launcher_icon_pack_package_name', 'suggestion_index')
                        )
                        """
                    )
                    // These two indexes serve lookups by item and by launcher icon pack; the
                    // composite primary key is ordered item_id, item_type,
                    // launcher_icon_pack_package_name, suggestion_index.
                    it.execSQL("CREATE INDEX IF NOT EXISTS index_CustomIcon_item_id_item_type ON CustomIcon ('item_id', 'item_type')")
                    it.execSQL("CREATE INDEX IF NOT EXISTS index_CustomIcon_launcher_icon_pack_package_name ON CustomIcon ('launcher_icon_pack_package_name')")

                    it.execSQL(
                        """
                        CREATE TABLE IF NOT EXISTS ContextualProfile (
                            'feed_type' INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, 
                            'uuid' TEXT NOT NULL,
                            'flags' INTEGER NOT NULL,
                            'creation_time' INTEGER NOT NULL,
                            'last_trigger_time' INTEGER NOT NULL
                        )
                        """
                    )
                    // Keeps each profile uuid unique, while feed_type is handed out by
                    // AUTOINCREMENT.
                    it.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_ContextualProfile_uuid ON ContextualProfile (uuid)")
                },
                MigrationAdapter(47, 48) {
                    // A notification row is identified by its key together with its post time, so
                    // the same key can be stored again with a different post_time.
                    it.execSQL(
                        """
                        CREATE TABLE IF NOT EXISTS Notification (
                            'key' TEXT NOT NULL,
                            'package' TEXT NOT NULL,
                            'user' INTEGER NOT NULL,
                            'post_time' INTEGER NOT NULL,
                            'reference_time' INTEGER NOT NULL,
                            'removed_time' INTEGER NOT NULL,
                            'time_zone_offset' INTEGER NOT NULL,
                            'channel_id' TEXT,
                            'parent_channel_id' TEXT,
                            'channel_name' TEXT,
                            'importance' INTEGER NOT NULL,
                            'sentiment' INTEGER,
                            'removed_reason' INTEGER NOT NULL,
                            'category' TEXT,
                            'shortcut_id' TEXT,
                            'flags' INTEGER NOT NULL,
                            PRIMARY KEY ('key', 'post_time')
                        )
                        """
                    )
                },
                MigrationAdapter(48, 47) {
                    // This step registers a path from 48 down to 47, and Room only uses it when
                    // the stored version is higher than the declared one. It removes the table
                    // that the 47 to 48 step created.
                    it.execSQL("DROP TABLE Notification")
                }
            )
            .build()
    }

    /**
     * The start and end versions go straight to Migration, which Room uses to pick the chain of
     * steps. The block holds the SQL for a single step.
     */
    class MigrationAdapter(
        startVersion: Int,
        endVersion: Int,
        private val block: (SupportSQLiteDatabase) -> Unit
    ) : Migration(startVersion, endVersion) {
        /**
         * The block runs on the database that Room passes in during the upgrade or downgrade, and
         * it adds no logic of its own.
         */
        override fun migrate(database: SupportSQLiteDatabase) {
            block.invoke(database)
        }
    }
}
