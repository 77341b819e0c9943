/*
 * Mutable record of one stored shortcut. Identity, labels, creation time, version, category and
 * icon resource are fixed at construction, while id, position, rank, priority, launch data, flags,
 * icon and intent details can change through setters. Every field is private and read through a
 * plain getter, and ShortcutDao takes and returns these objects for insert, update and lookup.
 */
package dralalio.launcher.shortcut

/**
 * launchCount, sortOrder and iconRes default to 0, and iconName, iconBytes, thumbnail and
 * description default to null, so callers name only the required values. The id also defaults to
 * 0, and setId lets it be assigned after construction.
 */
class ShortcutEntity(
    private var id: Int = 0,

    private val packageName: String,
    private val className: String,
    private val createdAt: Long,
    private val title: String,
    private val shortLabel: String,
    private val longLabel: String,
    private var intentUri: String,
    private var iconName: String? = null,
    private var shortcutKey: String,
    private var rank: Int,
    private var iconBytes: ByteArray? = null,
    private var flags: Int,
    private var thumbnail: ByteArray? = null,
    private var launchCount: Int = 0,
    private var lastLaunched: Long,
    private val version: Int,
    private var position: Int,
    private var priority: Int,
    private var sortOrder: Int = 0,
    private val category: String,
    private var description: String? = null,
    private val iconRes: Int = 0,
) {
    fun getClassName(): String {
        return this.className
    }

    fun getCategory(): String {
        return this.category
    }

    fun getCreatedAt(): Long {
        return this.createdAt
    }

    fun getDescription(): String? {
        return this.description
    }

    fun getFlags(): Int {
        return this.flags
    }

    /**
     * The stored array itself is returned, not a copy, so writes a caller makes to it show up in
     * this entity.
     */
    fun getIconBytes(): ByteArray? {
        return this.iconBytes
    }

    fun getIconName(): String? {
        return this.iconName
    }

    fun getIconRes(): Int {
        return this.iconRes
    }

    fun getId(): Int {
        return this.id
    }

    fun getIntentUri(): String {
        return this.intentUri
    }

    fun getLastLaunched(): Long {
        return this.lastLaunched
    }

    fun getLaunchCount(): Int {
        return this.launchCount
    }

    fun getLongLabel(): String {
        return this.longLabel
    }

    fun getPackageName(): String {
        return this.packageName
    }

    fun getPosition(): Int {
        return this.position
    }

    fun getPriority(): Int {
        return this.priority
    }

    fun getRank(): Int {
        return this.rank
    }

    fun getShortLabel(): String {
        return this.shortLabel
    }

    fun getShortcutKey(): String {
        return this.shortcutKey
    }

    fun getSortOrder(): Int {
        return this.sortOrder
    }

    fun getThumbnail(): ByteArray? {
        return this.thumbnail
    }

    fun getTitle(): String {
        return this.title
    }

    fun getVersion(): Int {
        return this.version
    }

    fun setDescription(description: String?) {
        this.description = description
    }

    fun setLaunchCount(launchCount: Int) {
        this.launchCount = launchCount
    }

    fun setPosition(position: Int) {
        this.position = position
    }

    fun setPriority(priority: Int) {
        this.priority = priority
    }

    fun setRank(rank: Int) {
        this.rank = rank
    }

    fun setLastLaunched(lastLaunched: Long) {
        this.lastLaunched = lastLaunched
    }

    fun setId(id: Int) {
        this.id = id
    }

    /**
     * Takes a non-null name although the field is nullable, so this setter cannot put the icon
     * name back to null.
     */
    fun setIconName(iconName: String) {
        this.iconName = iconName
    }

    fun setFlags(flags: Int) {
        this.flags = flags
    }

    fun setShortcutKey(shortcutKey: String) {
        this.shortcutKey = shortcutKey
    }

    fun setIntentUri(intentUri: String) {
        this.intentUri = intentUri
    }

    fun setSortOrder(sortOrder: Int) {
        this.sortOrder = sortOrder
    }

    /**
     * Null clears the stored bytes. Otherwise the array is kept as given, so later writes to it by
     * the caller change this entity.
     */
    fun setIconBytes(iconBytes: ByteArray?) {
        this.iconBytes = iconBytes
    }

    fun setThumbnail(thumbnail: ByteArray?) {
        this.thumbnail = thumbnail
    }

    /**
     * Has no members here, and its presence lets extension functions be declared on
     * ShortcutEntity.Companion.
     */
    companion object
}
