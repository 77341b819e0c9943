/*
 * A value record of an installed app whose equality compares all eight constructor fields, so two
 * entries are equal only when every field matches.
 */
package app.purchase

/**
 * An installed-app record; AppEntry adds its label and rank.
 */
open class BaseEntry(val id: Long, val packageName: String, val installedTime: Long, val updatedTime: Long, val versionCode: Int, val installSource: Int, val active: Boolean, val position: Int) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BaseEntry) return false
        return id == other.id && packageName == other.packageName && installedTime == other.installedTime &&
                updatedTime == other.updatedTime && versionCode == other.versionCode &&
                installSource == other.installSource && active == other.active && position == other.position
    }

    /**
     * Hashing the same eight fields as one list keeps this consistent with equals: equal entries
     * build equal lists and so get equal hashes.
     */
    override fun hashCode(): Int =
        listOf(id, packageName, installedTime, updatedTime, versionCode, installSource, active, position).hashCode()
}
