package common

import app.purchase.PackedCoordinates

/**
 * A log of shortcut moves: each entry is a target location and the index it goes to.
 */
class ShortcutLog {

    class Location(private val packed: PackedCoordinates) {
        fun getPacked(): PackedCoordinates = packed
    }

    class Entry(private val location: Location, private val position: Int) {
        fun getLocation(): Location = location

        fun getPosition(): Int = position
    }
}
