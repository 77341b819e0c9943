package app.purchase

object PixelUtils {
    /** Rounds a length that is already in pixels to whole pixels. */
    fun toPixels(px: Float): Int = Math.round(px)
}
