/*
 * Checks that the launcher's Room database, opened through DatabaseProvider, ends at schema
 * version 47 whatever version the file on disk had. Each test first prepares the DataBase file,
 * either by writing it directly with the platform SQLiteDatabase or by opening it once and editing
 * it. It closes the file and only then opens it through the provider, so that the creation or
 * migration path runs. The opened Database is kept in a field so the After hook can close it, and
 * rows() flattens query results into plain values so whole tables compare with assertEquals.
 */
package dralalio.launcher.savesystem

import android.app.Application
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.Process
import android.os.UserManager
import androidx.sqlite.db.SupportSQLiteDatabase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Runs on Robolectric with a plain Application instead of the one the manifest names, since only a
 * context and its database paths are needed.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DatabaseProviderTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Holds the last Database the provider returned. Each open() overwrites it, so a test that
     * opens twice closes the first one itself before reopening.
     */
    private var opened: Database? = null

    @After
    fun close() {
        // Null when the test never reached open().
        opened?.close()
    }

    /**
     * Asking for the writable database forces the actual open, which is when Room creates or
     * migrates the file. The raw handle lets tests run SQL and read the version.
     */
    private fun open(): SupportSQLiteDatabase =
        DatabaseProvider.createDatabase(context).also { opened = it }.openHelper.writableDatabase

    /** Writes the DataBase file by hand at [version], then closes it. */
    private fun handMade(version: Int, vararg sql: String) {
        // This is the same path the provider opens under the name DataBase. mkdirs makes sure the
        // databases folder exists before SQLite creates the file in it.
        val file = context.getDatabasePath("DataBase").apply { parentFile!!.mkdirs() }
        // use closes the file before the provider reopens it.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            sql.forEach(db::execSQL)
            // Room reads this user_version to choose which migrations run.
            db.version = version
        }
    }

    /**
     * Reads every row as a list of column values, so rows compare by value. Integers come back as
     * Long, blobs as byte lists because arrays compare by identity, nulls as null, and anything
     * else, floats included, as String.
     */
    private fun SupportSQLiteDatabase.rows(sql: String): List<List<Any?>> = query(sql).use { c ->
        generateSequence { if (c.moveToNext()) c else null }.map {
            (0 until c.columnCount).map { i ->
                when (c.getType(i)) {
                    android.database.Cursor.FIELD_TYPE_INTEGER -> c.getLong(i)
                    android.database.Cursor.FIELD_TYPE_BLOB -> c.getBlob(i).toList()
                    android.database.Cursor.FIELD_TYPE_NULL -> null
                    else -> c.getString(i)
                }
            }
        }.toList()
    }

    @Test
    fun version40MovesItsRowsIntoTheNewTables() {
        // Gives the running profile the serial 12, which the expected App rows below carry in
        // their fourth column.
        val userManager = context.getSystemService(Context.USER_SERVICE) as UserManager
        shadowOf(userManager).setSerialNumberForUser(Process.myUserHandle(), 12L)
        handMade(
            40,
            "CREATE TABLE AppEntity (id INTEGER PRIMARY KEY NOT NULL, package_name TEXT NOT NULL, class_name TEXT NOT NULL, flags INTEGER NOT NULL, icon_color_vibrant INTEGER NOT NULL, version_code INTEGER NOT NULL, install_date INTEGER NOT NULL, added_to_db_date INTEGER NOT NULL, last_updated_date INTEGER NOT NULL, usage_rank INTEGER NOT NULL, app_type INTEGER NOT NULL, modified_icon BLOB NOT NULL, label TEXT NOT NULL, corrected_label TEXT NOT NULL)",
            "CREATE UNIQUE INDEX index_AppEntity_package_name_class_name ON AppEntity (package_name, class_name)",
            "CREATE TABLE FeedEntity (feed_type INTEGER NOT NULL, feed_index INTEGER NOT NULL, id INTEGER NOT NULL, type INTEGER NOT NULL)",
            "CREATE TABLE WidgetEntity (id INTEGER PRIMARY KEY NOT NULL)",
            "CREATE TABLE NSCEntity (id INTEGER PRIMARY KEY NOT NULL, shortcut_id TEXT)",
            "CREATE INDEX index_NShortcutEntity_shortcut_id ON NSCEntity (shortcut_id)",
            "CREATE TABLE ShortcutEntity (id INTEGER PRIMARY KEY NOT NULL)",
            "CREATE TABLE OcEntity (date INTEGER NOT NULL, id INTEGER NOT NULL)",
            "INSERT INTO AppEntity VALUES (1, 'com.a', 'com.a.Main', 8, 5, 3, 10, 11, 12, 9, 4, x'01', 'Alpha', 'alpha')",
            "INSERT INTO AppEntity VALUES (2, 'com.b', 'com.b.Main', 0, 6, 1, 20, 21, 22, 2, 1, x'02', 'Beta', 'beta')",
            "INSERT INTO FeedEntity VALUES (24, 0, 1, 0), (24, 1, 2, 0), (3, 0, 2, 0)",
            "INSERT INTO OcEntity VALUES (1000, 1), (2000, 2)"
        )

        val db = open()

        // The open has upgraded the file through every step from 40 to the current 47.
        assertEquals(47, db.version)
        // Positional copy: usage_rank -> usage, app_type -> categories, modified_icon -> icon,
        // corrected_label -> normalized_label; user is the migrating profile's serial number.
        assertEquals(
            listOf(
                listOf(1L, "com.a", "com.a.Main", 12L, 8L, listOf<Byte>(1), 5L, 3L, 10L, 11L, 12L, "Alpha", "alpha", 4L, 0L, 9L, 0L),
                listOf(2L, "com.b", "com.b.Main", 12L, 0L, listOf<Byte>(2), 6L, 1L, 20L, 21L, 22L, "Beta", "beta", 1L, 0L, 2L, 0L)
            ),
            db.rows("SELECT * FROM App ORDER BY id")
        )
        // feed_type becomes id (24 becomes 7), type is 0, the old id and type become the item.
        assertEquals(
            listOf(listOf(3L, 0L, 2L, 0L, 0L), listOf(7L, 0L, 1L, 0L, 0L), listOf(7L, 0L, 2L, 0L, 1L)),
            db.rows("SELECT id, type, item_id, item_type, item_index FROM Feed ORDER BY id, item_index")
        )
        // Oc rows keep date and take the old id as item_id, while item_type becomes 0 and flags
        // becomes 1 on each row.
        assertEquals(
            listOf(listOf(1000L, 1L, 0L, 1L), listOf(2000L, 2L, 0L, 1L)),
            db.rows("SELECT date, item_id, item_type, flags FROM Oc ORDER BY date")
        )
        // No table with an old *Entity name is left after the move.
        assertEquals(
            emptyList<Any>(),
            db.rows("SELECT name FROM sqlite_master WHERE type = 'table' AND name LIKE '%Entity'")
        )
        assertEquals(listOf(listOf(1L)), db.rows("SELECT \"unique\" FROM pragma_index_list('App') WHERE name = 'app_entity_pcu_index'"))
    }

    @Test
    fun version44ShiftsWidgetAlignmentAndRebuildsShortcut() {
        // The version 47 schema less the tables that 45 to 47 add is the version 44 schema, but
        // for the original_* columns of Shortcut, which the rebuild resets.
        open().apply {
            // The ninth column is alignment, set to 0, 1 and 2 for widgets 1, 2 and 3.
            execSQL("INSERT INTO Widget VALUES (1, 'p', 'c', 0, 0, 1, 0, 0, 0, 'l', 'l', 0), (2, 'p', 'c', 0, 0, 2, 0, 0, 1, 'l', 'l', 0), (3, 'p', 'c', 0, 0, 3, 0, 0, 2, 'l', 'l', 0)")
            // 'Old', x'0b' and 9 sit in original_* columns, which the expected row below shows as
            // null, null and 0. Every other value is kept.
            execSQL("INSERT INTO Shortcut VALUES (5, 'p', NULL, 0, 's', 'i', 'c', 'Label', 'Old', 'label', 3, x'0a', 4, x'0b', 9, 100, 1, 2, 3, 4, 'res', 'Long', 6)")
            // Dropping the tables that versions 45 to 47 add makes the file match version 44.
            listOf("VoteOption", "Post", "Purchase", "CustomIcon", "ContextualProfile").forEach { execSQL("DROP TABLE $it") }
            // Marking the file 44 makes the next open run the migrations from 44 to 47.
            version = 44
        }
        // The first database is closed here, so the After hook closes only the reopened one.
        opened!!.close()

        val db = open()

        assertEquals(47, db.version)
        // 1 becomes 0 and 2 becomes 1, in that order, so a 2 does not end at 0.
        assertEquals(
            listOf(listOf(1L, 0L), listOf(2L, 0L), listOf(3L, 1L)),
            db.rows("SELECT widget_id, alignment FROM Widget ORDER BY widget_id")
        )
        assertEquals(
            listOf(listOf(5L, "p", null, 0L, "s", "i", "c", "Label", null, "label", 3L, listOf<Byte>(10), 4L, null, 0L, 100L, 1L, 2L, 3L, 4L, "res", "Long", 6L)),
            db.rows("SELECT * FROM Shortcut")
        )
        // The id is kept, so AUTOINCREMENT continues after it.
        db.execSQL("INSERT INTO Shortcut (package_name, user, shortcut_id, launch_intents, categories, label, normalized_label, flags, icon_color, original_icon_color, time_stamp, type, fallback_app_id, app_id, usage, rank) VALUES ('q', 0, 't', 'i', 'c', 'L', 'l', 0, 0, 0, 0, 0, 0, 0, 0, 0)")
        // The new row gets 6, right after the kept id 5; a 1 here would mean the counter
        // restarted.
        assertEquals(listOf(listOf(6L)), db.rows("SELECT id FROM Shortcut WHERE package_name = 'q'"))
    }

    @Test
    fun newInstallCreatesTheSchemaAndVersion48OpensUnder47() {
        // The first open creates the whole schema. The insert leaves feed_type out, so its default
        // shows up later.
        open().execSQL("INSERT INTO ContextualProfile (uuid, flags, creation_time, last_trigger_time) VALUES ('u', 0, 1, 0)")
        opened!!.close()
        // Opens the file directly to make it look written by version 48: an extra Notification
        // table and a higher user_version.
        SQLiteDatabase.openDatabase(context.getDatabasePath("DataBase").path, null, 0).use { db ->
            db.execSQL("CREATE TABLE Notification ('key' TEXT NOT NULL, 'post_time' INTEGER NOT NULL, PRIMARY KEY ('key', 'post_time'))")
            db.version = 48
        }

        val db = open()

        // The newer file opens reporting 47, not 48.
        assertEquals(47, db.version)
        // The ContextualProfile row survives, with feed_type defaulted to 1.
        assertEquals(listOf(listOf(1L, "u")), db.rows("SELECT feed_type, uuid FROM ContextualProfile"))
        // Notification is gone from the table list, while every table of the version 47 schema is
        // present.
        assertEquals(
            listOf("App", "ContextualProfile", "CustomIcon", "Feed", "Oc", "Post", "Purchase", "Shortcut", "VoteOption", "Widget"),
            db.rows("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite%' AND name NOT IN ('android_metadata', 'room_master_table') ORDER BY name").map { it[0] }
        )
    }
}
