/*
 * Extends BaseEntry with a label and a rank and makes both part of value equality: equals needs an
 * AppEntry with matching base fields, label and rank, and hashCode folds both into the base hash.
 */
package app.purchase

class AppEntry(id: Long, packageName: String, installedTime: Long, updatedTime: Long, versionCode: Int, installSource: Int, active: Boolean, label: String, rank: Int, position: Int) : BaseEntry(id, packageName, installedTime, updatedTime, versionCode, installSource, active, position) {
    val label: String
    val rank: Int

    init {
        this.label = label
        this.rank = rank
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AppEntry) return false

        if (!super.equals(other)) return false

        if (label != other.label) return false
        if (rank != other.rank) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + label.hashCode()
        // An Int rank is its own hash, so it is added as is.
        result = 31 * result + rank
        return result
    }
}
