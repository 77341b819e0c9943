package app.purchase

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable

/** An icon drawn from a bitmap; a plain one is shown as it is, without the launcher's icon treatment. */
class BitmapIcon(bitmap: Bitmap) : BitmapDrawable(null, bitmap) {
    private var plain = false

    fun setPlain(plain: Boolean) {
        this.plain = plain
    }

    fun isPlain() = plain
}

/** A bitmap drawn at its own size, for the system to badge. */
class BitmapBadgeDrawable(bitmap: Bitmap) : BitmapDrawable(null, bitmap)

/** One app's icon entry: keeps the icon as the app gives it, before a pack restyles it. */
class IconCache {
    var original: Bitmap? = null
        private set

    fun setOriginalIcon(bitmap: Bitmap) {
        original = bitmap
    }
}
