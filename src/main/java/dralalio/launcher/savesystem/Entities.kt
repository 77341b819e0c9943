/*
 * Room entity classes that define the launcher's tables. App is unique per package name, class
 * name and user, so saving a row under REPLACE with the same triple but another id deletes the
 * earlier row. Oc records one launch per row, keyed by its date. VoteOption rows belong to a Post
 * through a cascading foreign key. CustomIcon is keyed by item, launcher icon pack and suggestion
 * index, so one item keeps a separate pick per launcher pack. Purchase is keyed by purchase token.
 */
package dralalio.launcher.savesystem

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

// The tables as DatabaseProvider's migrations leave them at version 47. Feed is
// app.purchase.ProfileItem and ContextualProfile is app.purchase.Profile.

@Entity(indices = [Index(value = ["package_name", "class_name", "user"], name = "app_entity_pcu_index", unique = true)])
class App(
    @PrimaryKey val id: Int,
    @ColumnInfo(name = "package_name") val packageName: String,
    @ColumnInfo(name = "class_name") val className: String,
    val user: Long,
    val flags: Int,
    val icon: ByteArray,
    @ColumnInfo(name = "icon_color") val iconColor: Int,
    @ColumnInfo(name = "version_code") val versionCode: Long,
    @ColumnInfo(name = "install_date") val installDate: Long,
    @ColumnInfo(name = "added_to_db_date") val addedToDbDate: Long,
    @ColumnInfo(name = "last_updated_date") val lastUpdatedDate: Long,
    val label: String,
    @ColumnInfo(name = "normalized_label") val normalizedLabel: String,
    val categories: Int,
    @ColumnInfo(name = "store_cat") val storeCat: Int,
    val usage: Int,
    val rank: Int
)

/**
 * Keyed by its own id rather than widget_id. The widget DAO's flag and size updates match on this
 * id.
 */
@Entity
class Widget(
    @PrimaryKey val id: Int,
    @ColumnInfo(name = "package_name") val packageName: String,
    @ColumnInfo(name = "class_name") val className: String,
    val user: Long,
    @ColumnInfo(name = "time_stamp") val timeStamp: Long,
    @ColumnInfo(name = "widget_id") val widgetId: Int,
    val width: Int,
    val height: Int,
    val alignment: Int,
    val label: String,
    @ColumnInfo(name = "normalized_label") val normalizedLabel: String,
    val flags: Int
)

/**
 * With autoGenerate, inserting id 0 lets SQLite assign the next id. The nullable columns may be
 * absent for a shortcut.
 */
@Entity
class Shortcut(
    @PrimaryKey(autoGenerate = true) val id: Int,
    @ColumnInfo(name = "package_name") val packageName: String,
    @ColumnInfo(name = "class_name") val className: String?,
    val user: Long,
    @ColumnInfo(name = "shortcut_id") val shortcutId: String,
    @ColumnInfo(name = "launch_intents") val launchIntents: String,
    val categories: String,
    val label: String,
    @ColumnInfo(name = "original_label") val originalLabel: String?,
    @ColumnInfo(name = "normalized_label") val normalizedLabel: String,
    val flags: Int,
    val icon: ByteArray?,
    @ColumnInfo(name = "icon_color") val iconColor: Int,
    @ColumnInfo(name = "original_icon") val originalIcon: ByteArray?,
    @ColumnInfo(name = "original_icon_color") val originalIconColor: Int,
    @ColumnInfo(name = "time_stamp") val timeStamp: Long,
    val type: Int,
    @ColumnInfo(name = "fallback_app_id") val fallbackAppId: Int,
    @ColumnInfo(name = "app_id") val appId: Int,
    val usage: Int,
    @ColumnInfo(name = "icon_res") val iconRes: String?,
    @ColumnInfo(name = "long_label") val longLabel: String?,
    val rank: Int
)

/** One launch: date, the launched item's id and type (0 = app), flags. */
@Entity
class Oc(
    @PrimaryKey val date: Long,
    @ColumnInfo(name = "item_id") val itemId: Int,
    @ColumnInfo(name = "item_type") val itemType: Int,
    val flags: Int
)

/**
 * Parent of VoteOption. Deleting a post removes its options through the foreign key below.
 */
@Entity
class Post(
    @PrimaryKey val id: Int,
    val title: String,
    val type: String,
    val timestamp: Long,
    @ColumnInfo(name = "img_url") val imgUrl: String?,
    val content: String?,
    val flags: Int
)

/**
 * Deleting a Post deletes its options, and changing a Post's id rewrites their post column. The
 * index on post lets those cascades and lookups by post avoid scanning the whole table.
 */
@Entity(
    foreignKeys = [ForeignKey(entity = Post::class, parentColumns = ["id"], childColumns = ["post"],
        onUpdate = ForeignKey.CASCADE, onDelete = ForeignKey.CASCADE)],
    indices = [Index("post")]
)
/**
 * The post column must hold an existing Post id for an insert to meet the foreign key.
 */
class VoteOption(
    @PrimaryKey val id: Int,
    val post: Int,
    val data: String
)

/**
 * The token is the key, so under PurchaseDao's REPLACE insert a token is stored at most once and
 * its latest write wins.
 */
@Entity
class Purchase(
    @PrimaryKey @ColumnInfo(name = "purchase_token") val purchaseToken: String,
    val sku: String,
    @ColumnInfo(name = "purchase_time") val purchaseTime: Long,
    @ColumnInfo(name = "order_id") val orderId: String,
    val jwt: String?,
    val flags: Int
)

/**
 * The composite key lets one item hold a row per launcher icon pack and suggestion index. The
 * index on item_id and item_type serves lookups by item.
 */
@Entity(
    primaryKeys = ["item_id", "item_type", "launcher_icon_pack_package_name", "suggestion_index"],
    indices = [Index("item_id", "item_type"), Index("launcher_icon_pack_package_name")]
)
/**
 * iconPackPackageName names the pack the icon comes from, while launcherIconPackPackageName names
 * the launcher's pack the pick applies to. Bit 1 of flags marks an uploaded pick, and suggestion
 * index 0 is the row CustomIconDao.get reads.
 */
class CustomIcon(
    @ColumnInfo(name = "item_id") val itemId: Int,
    @ColumnInfo(name = "item_type") val itemType: Int,
    val flags: Int,
    @ColumnInfo(name = "icon_icon_pack_package_name") val iconPackPackageName: String,
    @ColumnInfo(name = "icon_resource_name") val iconResourceName: String?,
    val icon: ByteArray?,
    @ColumnInfo(name = "icon_color") val iconColor: Int,
    @ColumnInfo(name = "launcher_icon_pack_package_name") val launcherIconPackPackageName: String,
    @ColumnInfo(name = "suggestion_index") val suggestionIndex: Int,
    val version: Int
)
