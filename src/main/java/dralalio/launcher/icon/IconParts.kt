package dralalio.launcher.icon

import android.content.Context
import android.content.pm.LauncherActivityInfo
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import app.purchase.IconCache
import dralalio.launcher.R
import org.xmlpull.v1.XmlPullParser

/** An icon pack: another package's resources; [name] is its package. */
open class IconPack(protected val context: Context, protected val resources: Resources, val name: String) {
    protected fun loadDrawable(name: String): Drawable? {
        val id = resources.getIdentifier(name, "drawable", this.name)
        return if (id == 0) null else resources.getDrawable(id, null)
    }
}

typealias IconPackKey = IconPack

val IconPackKey.packageName: String
    get() = name

typealias CachedEntry = IconGroup

/** One category of a pack's icons. */
class IconGroup(val icons: List<IconEntry>)

class IconEntry(val key: String)

/** An installed icon pack, as a choice. */
class IconPackInfo(val packageName: String?, val label: String?)

/** An app's own icon choice. */
sealed class IconSource

class IconPackSource(val iconPackPackage: String?) : IconSource()

class DrawableSource(val drawable: Drawable?) : IconSource()

object NoIconSource : IconSource()

class IconHelper(val bitmap: Bitmap)

/** The scale an icon is drawn at in its square: icons are drawn to the square's bounds and kept whole. */
class IconScaler private constructor(private val size: Int) {
    fun scaleFor(icon: Drawable): Float = 1f

    companion object {
        fun forSize(size: Int) = IconScaler(size)
    }
}

/** Reads a pack's appfilter (component to drawable, and its scale), and restyles icons it doesn't list. */
class IconPackLoader(private val pack: IconPackResources, manager: IconManager) {
    /** Shrinks the icon by the pack's scale. */
    fun adjust(context: Context, drawable: Drawable): Drawable? {
        if (pack.scale >= 1f) return drawable
        return InsetDrawable(drawable, ((1 - pack.scale) / 2 * drawable.intrinsicWidth).toInt())
    }

    companion object {
        fun load(context: Context, packageName: String): IconPackResources {
            val pm = context.packageManager
            val res = pm.getResourcesForApplication(packageName)
            val icons = HashMap<String, String>()
            var scale = 1f
            val parser = res.getXml(res.getIdentifier("appfilter", "xml", packageName))
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType != XmlPullParser.START_TAG) continue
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
        val colour = iconCache.original?.let { Bitmap.createScaledBitmap(it, 1, 1, true).getPixel(0, 0) } ?: Color.GRAY
        return ShapeDrawable(OvalShape()).apply { paint.color = colour }
    }
}
