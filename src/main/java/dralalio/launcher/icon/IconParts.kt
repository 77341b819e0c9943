package dralalio.launcher.icon

import android.content.Context
import android.content.pm.LauncherActivityInfo
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import app.purchase.IconCache
import dralalio.launcher.R
import org.xmlpull.v1.XmlPullParser
import kotlin.math.min
import kotlin.math.sqrt

/** An icon pack: another package's resources; [name] is its package. */
open class IconPack(protected val context: Context, internal val resources: Resources, val name: String) {
    internal fun loadDrawable(name: String): Drawable? {
        val id = resources.getIdentifier(name, "drawable", this.name)
        return if (id == 0) null else resources.getDrawable(id, null)
    }

    /** The pack's icon catalogue (res/xml/drawable): one group per category, in order. Blocking. */
    fun getCustomIcons(): List<IconGroup> {
        val groups = ArrayList<IconGroup>()
        var icons: MutableList<IconEntry>? = null
        var index = 0
        readPackXml(resources, name, "drawable") { parser ->
            when (parser.name) {
                "category" -> icons = null
                "item" -> parser.getAttributeValue(null, "drawable")?.let { key ->
                    val group = icons ?: ArrayList<IconEntry>().also { icons = it; groups += IconGroup(it) }
                    group += IconEntry(key, index++, name)
                }
            }
        }
        return groups
    }

    fun getIconDrawable(key: String): Drawable? = loadDrawable(key)
}

/** Calls [onTag] for each start tag of the pack's res/xml/[xml]; a pack without it has none. */
private fun readPackXml(res: Resources, packageName: String, xml: String, onTag: (XmlPullParser) -> Unit) {
    val id = res.getIdentifier(xml, "xml", packageName)
    if (id == 0) return
    val parser = res.getXml(id)
    while (parser.next() != XmlPullParser.END_DOCUMENT) {
        if (parser.eventType == XmlPullParser.START_TAG) onTag(parser)
    }
}

typealias IconPackKey = IconPack

val IconPackKey.packageName: String
    get() = name

typealias CachedEntry = IconGroup

/** One category of a pack's icons. */
class IconGroup(val icons: List<IconEntry>)

/** One icon of a pack's catalogue: its drawable name, its place in the whole catalogue, its pack. */
class IconEntry(val key: String, val index: Int, val pack: String)

/** An installed icon pack, as a choice. */
class IconPackInfo(val packageName: String?, val label: String?)

/** An app's own icon choice. */
sealed class IconSource

class IconPackSource(val iconPackPackage: String?) : IconSource()

class DrawableSource(val drawable: Drawable?) : IconSource()

object NoIconSource : IconSource()

class IconHelper(val bitmap: Bitmap)

/**
 * The scale an icon is drawn at in its square, so that icons of every shape look the same size: the
 * icon's visible area (pixels more than half opaque) is brought down to [MAX_AREA] of the square,
 * never scaled up. A full square gives about 0.81, a full circle about 0.92.
 */
class IconScaler private constructor(private val size: Int) {
    fun scaleFor(icon: Drawable): Float {
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val bounds = icon.copyBounds()
        icon.setBounds(0, 0, size, size)
        icon.draw(Canvas(bitmap))
        icon.bounds = bounds
        val pixels = IntArray(size * size)
        bitmap.getPixels(pixels, 0, size, 0, 0, size, size)
        val area = pixels.count { Color.alpha(it) > 0x80 }
        if (area == 0) return 1f
        return min(1f, sqrt(MAX_AREA * pixels.size / area))
    }

    companion object {
        fun forSize(size: Int) = IconScaler(size)

        /** The adaptive icon's visible circle (380 of 576 square units). */
        private const val MAX_AREA = 380f / 576f
    }
}

/**
 * Reads a pack's appfilter (component to drawable, and its scale), and restyles icons it doesn't
 * list the way the appfilter says: shrunk by the pack's scale onto its iconback, cut by its
 * iconmask, under its iconupon.
 */
class IconPackLoader(private val pack: IconPackResources, manager: IconManager) {
    private var back: String? = null
    private var mask: String? = null
    private var upon: String? = null

    init {
        readPackXml(pack.resources, pack.name, "appfilter") { parser ->
            val img = parser.getAttributeValue(null, "img1") ?: parser.getAttributeValue(null, "img")
            when (parser.name) {
                "iconback" -> back = img
                "iconmask" -> mask = img
                "iconupon" -> upon = img
            }
        }
    }

    fun adjust(context: Context, drawable: Drawable): Drawable? {
        val back = back?.let(pack::loadDrawable)
        val mask = mask?.let(pack::loadDrawable)
        val upon = upon?.let(pack::loadDrawable)
        if (back == null && mask == null && upon == null && pack.scale >= 1f) return drawable
        val size = context.resources.getDimensionPixelSize(R.dimen.app_icon_size)
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        back?.apply { setBounds(0, 0, size, size) }?.draw(canvas)
        // The icon gets a layer of its own, so that the mask cuts the icon and not the back.
        val iconLayer = canvas.saveLayer(null, null)
        val inset = ((1 - pack.scale) / 2 * size).toInt()
        drawable.setBounds(inset, inset, size - inset, size - inset)
        drawable.draw(canvas)
        if (mask != null) {
            canvas.saveLayer(null, Paint().apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT) })
            mask.setBounds(0, 0, size, size)
            mask.draw(canvas)
        }
        canvas.restoreToCount(iconLayer)
        upon?.apply { setBounds(0, 0, size, size) }?.draw(canvas)
        return BitmapDrawable(context.resources, bitmap)
    }

    companion object {
        fun load(context: Context, packageName: String): IconPackResources {
            val pm = context.packageManager
            val res = pm.getResourcesForApplication(packageName)
            val icons = HashMap<String, String>()
            var scale = 1f
            readPackXml(res, packageName, "appfilter") { parser ->
                when (parser.name) {
                    "item" -> {
                        val component = parser.getAttributeValue(null, "component")
                        val drawable = parser.getAttributeValue(null, "drawable")
                        if (component != null && drawable != null) icons[component] = drawable
                    }
                    "scale" -> scale = parser.getAttributeValue(null, "factor")?.toFloatOrNull() ?: scale
                }
            }
            val label = pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString()
            return IconPackResources(context, res, packageName, icons, packageName, "", label, scale)
        }
    }
}

/** The built-in pack: each app gets a dot of its own icon's colour. */
class DotsIconPackResources(context: Context) :
    IconPackResources(context, context.resources, "~dots~", emptyMap(), "~dots~", "", context.getString(R.string.icon_pack_dots), 1f) {
    override fun loadIcon(info: LauncherActivityInfo, iconCache: IconCache): Drawable? {
        val colour = iconCache.original?.let(::colourOf) ?: Color.GRAY
        return ShapeDrawable(OvalShape()).apply { paint.color = colour }
    }

    /** The average colour of the icon's opaque pixels: its see-through corners don't darken it. */
    private fun colourOf(icon: Bitmap): Int? {
        val pixels = IntArray(icon.width * icon.height)
        icon.getPixels(pixels, 0, icon.width, 0, 0, icon.width, icon.height)
        val opaque = pixels.filter { Color.alpha(it) > 0x80 }
        if (opaque.isEmpty()) return null
        return Color.rgb(opaque.sumOf { Color.red(it) } / opaque.size, opaque.sumOf { Color.green(it) } / opaque.size,
            opaque.sumOf { Color.blue(it) } / opaque.size)
    }
}
