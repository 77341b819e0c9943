/*
 * Resolves, sizes and badges launcher app icons, picking from an explicit icon source, the chosen
 * icon pack, a manifest round icon or the system icon, in that order of fallback. loadIcon settles
 * on a Drawable, and createBadgedIcon and createIconBitmap render it into a square bitmap, adding
 * a user badge where one applies. Icon size, icon density, the chosen pack and the round-icon
 * option come from SharedPreferences. The icon pack is loaded lazily under a lock and reloaded
 * only after applyIconPack clears the loading flag. A pack's cached entries are kept only for the
 * package currently stored in preferences.
 */
package dralalio.launcher.icon

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.LauncherActivityInfo
import android.content.pm.PackageManager
import android.content.res.Resources
import android.content.res.XmlResourceParser
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.PaintDrawable
import android.os.UserHandle
import android.util.DisplayMetrics
import android.view.View
import dralalio.launcher.R
import app.purchase.BitmapBadgeDrawable
import app.purchase.BitmapIcon
import app.purchase.IconCache
import common.IconLoader
import app.purchase.Logger
import app.purchase.UserHandleChecker
import dralalio.launcher.core.AppContainer
import dralalio.launcher.util.SwitchCaseException
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.launch
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

class IconManager(private val context: Context, private val prefs: SharedPreferences, private val userChecker: UserHandleChecker) {
    companion object {

        /**
         * Returns the lowest density whose 48dp icon is at least size pixels, or XXXHIGH when none
         * is that large. The loop runs from the highest density down and overwrites on every
         * match, so the last match wins. With size 96: XHIGH gives 320*48/160 = 96, the first
         * value that is at least 96, so 320 is returned.
         */
        fun getClosestDensity(size: Int): Int {
            val densities = IntArray(7)
            densities[0] = DisplayMetrics.DENSITY_LOW
            densities[1] = DisplayMetrics.DENSITY_MEDIUM
            densities[2] = DisplayMetrics.DENSITY_TV
            densities[3] = DisplayMetrics.DENSITY_HIGH
            densities[4] = DisplayMetrics.DENSITY_XHIGH
            densities[5] = DisplayMetrics.DENSITY_XXHIGH
            densities[6] = DisplayMetrics.DENSITY_XXXHIGH
            var density = DisplayMetrics.DENSITY_XXXHIGH
            for (i in densities.indices.reversed()) {
                val d = densities[i]
                val s = d * 48.0f / DisplayMetrics.DENSITY_DEFAULT
                if (s >= size) {
                    density = d
                }
            }
            return density
        }

        /**
         * Returns null both for null input and for bytes that fail to decode, because decode
         * exceptions are swallowed.
         */
        fun decodeIconBytes(bytes: ByteArray?): BitmapIcon? {
            if (bytes == null) {
                return null
            }

            var bitmap: Bitmap? = null

            try {
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, null)
            } catch (_: Exception) { /* do nothing + bitmap is null */
            }

            return if(bitmap != null) BitmapIcon(bitmap) else null

        }

        fun bitmapToBytes(bmp: Bitmap): ByteArray? {
            var bytes: ByteArray? = null
            try {
                // The width*height*4 capacity only presizes the buffer for a raw ARGB image; the
                // stream grows if the output is larger.
                val byteArrayBitmapStream = ByteArrayOutputStream(bmp.width * bmp.height * 4)

                // PNG is lossless, so the quality value 100 has no effect on the output.
                bmp.compress(Bitmap.CompressFormat.PNG, 100, byteArrayBitmapStream)
                byteArrayBitmapStream.flush()
                byteArrayBitmapStream.close()
                bytes = byteArrayBitmapStream.toByteArray()
            } catch(e: IOException) {
                Logger.error(e, "Could not write bitmap")
            }

            return bytes
        }

        /**
         * Gives back the existing bitmap when there is one; otherwise it renders the drawable into
         * a new ARGB bitmap. A BitmapDrawable whose bitmap is null falls through to that rendering
         * path.
         */
        fun drawableToBitmap(drawable: Drawable?): Bitmap? {
            if (drawable == null) {
                return null
            } else if (drawable is BitmapIcon) {
                return drawable.bitmap
            } else if (drawable is BitmapDrawable) {
                val bitmapDrawable: BitmapDrawable = drawable
                if (bitmapDrawable.bitmap != null) {
                    return bitmapDrawable.bitmap
                }
            }

            val bitmap: Bitmap?
            if (drawable.intrinsicWidth <= 0 || drawable.intrinsicHeight <= 0) {
                bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
            } else {
                bitmap = Bitmap.createBitmap(
                    drawable.intrinsicWidth,
                    drawable.intrinsicHeight,
                    Bitmap.Config.ARGB_8888
                )
            }

            if (bitmap != null) {
                val canvas = Canvas(bitmap)
                drawable.setBounds(0, 0, canvas.width, canvas.height)
                drawable.draw(canvas)
                return bitmap
            }
            return null
        }
    }

    private val packageManager = context.packageManager
    /**
     * Holds the result of the last load by getIconPack, which may be null; it is reused until
     * iconPackLoading is reset.
     */
    private var iconPack: IconPackResources? = null
    /**
     * Entries for the currently stored pack only; see setCachedEntries and getCachedEntries.
     */
    private var cachedEntries: List<CachedEntry>? = null
    /**
     * Set by the first getIconPack call and cleared by applyIconPack, so it marks whether iconPack
     * is current.
     */
    private val iconPackLoading = AtomicBoolean(false)

    /**
     * Scans the target app's compiled manifest for a roundIcon reference. The application tag
     * supplies a fallback, and a matching activity or activity-alias overrides it and stops the
     * scan. Only tags that also carry an icon attribute are considered. Every listed failure
     * yields null, and the parser is closed in all cases.
     */
    private fun loadRoundIconFromManifest(component: ComponentName): Drawable? {
        var roundIcon: Drawable? = null
        val attrs = HashMap<String, String>()
        var parser: XmlResourceParser? = null
        try {
            val resources = packageManager.getResourcesForApplication(component.packageName)
            parser = resources.assets.openXmlResourceParser("AndroidManifest.xml")
            var roundIconId: String? = null
            while (true) {
                val eventType = parser.next()
                if (eventType == XmlPullParser.END_DOCUMENT) {
                    break
                }
                if (eventType != XmlPullParser.START_TAG) {
                    continue
                }
                val tag = parser.name
                for (i in 0 until parser.attributeCount) {
                    // attrs is reused for each start tag and cleared after the tag is handled, so
                    // values never leak from one tag to the next.
                    attrs[parser.getAttributeName(i)] = parser.getAttributeValue(i)
                }
                if (attrs.containsKey("icon")) {
                    if (tag == "application") {
                        roundIconId = attrs["roundIcon"]
                        // Don't break, there may be more tags in the manifest
                    } else if (tag == "activity" || tag == "activity-alias") {
                        if (attrs.containsKey("name") &&
                                attrs["name"] == component.className) {
                            roundIconId = attrs["roundIcon"]
                            break
                        }
                    }
                }
                attrs.clear()
            }
            if (roundIconId != null) {
                // Resource references read this way have the form "@" followed by a decimal id;
                // substring(1) drops the prefix. The icon is loaded at the density chosen for the
                // current icon size.
                roundIcon = resources.getDrawableForDensity(roundIconId.substring(1).toInt(), iconDensity, null)
            }
        } catch (_: PackageManager.NameNotFoundException) {
        } catch (_: Resources.NotFoundException) { // No such id found in the resources
        } catch (_: IOException) {
        } catch (_: XmlPullParserException) {
        } catch (_: NumberFormatException) {
        } catch (_: IndexOutOfBoundsException) { // Empty string
        } finally {
            parser?.close()
        }
        return roundIcon
    }

    /**
     * Resolution order: a pack or drawable named by iconSource; then the default pack unless the
     * source is NoIconSource; then the manifest round icon if requested; then the activity's own
     * icon. Returns null only when every step produced nothing.
     */
    fun loadIcon(info: LauncherActivityInfo, iconCache: IconCache, defaultIconPack: IconPackResources?, iconSource: IconSource?, loadRoundIcons: Boolean): IconHelper? {
        var drawable: Drawable? = null

        val useIconPack = iconSource is IconPackSource
        val isDotIconPack = iconSource == null && defaultIconPack is DotsIconPackResources
        var needAdjustment = false

        if (useIconPack || isDotIconPack) {
            // Load the icon without any icon pack and hand it to the cache entry
            loadIcon(info, iconCache, null, null, loadRoundIcons)?.let { iconCache.setOriginalIcon(it.bitmap) }
        }

        if (useIconPack) {
            drawable = loadIconPack(iconSource.iconPackPackage)?.loadIcon(info, iconCache)
        } else if (iconSource is DrawableSource) {
            drawable = iconSource.drawable
        }

        if (drawable == null) {
            if (defaultIconPack != null && iconSource !is NoIconSource) {
                drawable = defaultIconPack.loadIcon(info, iconCache)

                // Adjustment is needed only when the default pack was consulted and had no icon
                // for this app, so that the fallback icon is fitted to the pack's style.
                needAdjustment = drawable == null
            }
            if (drawable == null && loadRoundIcons) {
                drawable = loadRoundIconFromManifest(info.componentName)
            }
            if (drawable == null) {
                try {
                    drawable = info.getIcon(iconDensity)
                } catch (e: Resources.NotFoundException) {
                    Logger.error(e)
                }
            }
            if (needAdjustment && drawable != null && defaultIconPack != null) {
                drawable = defaultIconPack.obtainLoader(this).adjust(context, drawable)
            }

            if (drawable == null) {
                return null
            }
        }
        return createBadgedIcon(drawable, info.user)
    }

    /**
     * The getter reads the stored preference. The setter does not persist anything; it only
     * recomputes iconSize and iconDensity from the given type.
     */
    var iconSizeType: Int
        get() = prefs.getInt("dralalio.launcher.key.ICON_SIZE_TYPE", getDefaultIconSizeType())
        set(iconSizeType) {
            iconSize = getIconSizeFromType(iconSizeType)
            iconDensity = getClosestDensity(iconSize)
        }

    var iconSize: Int
    private set

    var iconDensity: Int
        private set

    fun getDefaultIconSizeType() = context.resources.getInteger(R.integer.default_icon_size_type)

    /**
     * Users for which userChecker reports exclusion get the plain icon. Otherwise the platform
     * badge is drawn around a wrapper of the icon bitmap and flattened back into a bitmap.
     */
    fun createBadgedIcon(drawable: Drawable, user: UserHandle?, scale: Boolean = true): IconHelper {
        var badgedBitmap: Bitmap? = null
        val iconBitmap = createIconBitmap(drawable, scale)
        if (user != null) {
            val badgeUser = if(userChecker.isExcluded(user)) null else user
            if (badgeUser != null) {
                badgedBitmap = drawableToBitmap(packageManager.getUserBadgedIcon(BitmapBadgeDrawable(iconBitmap), badgeUser))
            }
        }
        return IconHelper(badgedBitmap ?: iconBitmap)
    }

    /**
     * Draws the icon centred in a square of the app_icon_size dimension, keeping its aspect ratio.
     * For a 100x50 icon and size 192, the ratio is 2, newHeight is 96, top is 48, and the bounds
     * are (0, 48, 192, 144).
     */
    private fun createIconBitmap(icon: Drawable, crop: Boolean): Bitmap {
        val sourceHeight = icon.intrinsicHeight.toFloat()
        // A missing height is treated as square, which avoids dividing by zero.
        val aspectRatio: Float = if (sourceHeight > 0f) icon.intrinsicWidth / sourceHeight else 1.0f
        val size = context.resources.getDimensionPixelSize(R.dimen.app_icon_size)

        val textureWidth = if (aspectRatio < 1) (size * aspectRatio).toInt() else size
        val textureHeight = if (aspectRatio > 1) (size / aspectRatio).toInt() else size

        // The texture sizes are applied only to PaintDrawable, which otherwise has no intrinsic
        // size to draw from.
        if (icon is PaintDrawable) {
            icon.intrinsicWidth = textureWidth
            icon.intrinsicHeight = textureHeight
        } else if (icon is BitmapDrawable) {
            // Ensure the bitmap has a density.
            val bitmapDrawable = icon
            val bitmap: Bitmap? = bitmapDrawable.bitmap
            if (bitmap != null && bitmap.density == Bitmap.DENSITY_NONE) {
                bitmapDrawable.setTargetDensity(context.resources.displayMetrics)
            }
        }

        val newBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(newBitmap)

        var scale = 1.0f
        if (crop) {
            // When crop is set, IconScaler shrinks the icon, and the canvas scale about the centre
            // keeps the shrunk icon centred.
            scale = IconScaler.forSize(size).scaleFor(icon)
        }

        val pivot = (size / 2).toFloat()
        canvas.scale(scale, scale, pivot, pivot)

        if (aspectRatio == 1.0f) {
            icon.setBounds(0, 0, canvas.width, canvas.height)
        } else if (aspectRatio > 1) { //relatively wider images
            val newHeight = canvas.height / aspectRatio
            val top = ((canvas.height - newHeight) / 2).toInt()
            icon.setBounds(0, top, canvas.width, newHeight.toInt() + top)
        } else if (aspectRatio < 1) { //relatively higher images
            val newWidth = canvas.width * aspectRatio
            val left = ((canvas.width - newWidth) / 2).toInt()
            icon.setBounds(left, 0, newWidth.toInt() + left, canvas.height)
        }

        icon.draw(canvas)

        return newBitmap
    }

    fun getIconPackPackage(): String? {
        return prefs.getString("dralalio.launcher.key.ICON_PACK_PACKAGE", null)
    }

    /**
     * Under the lock, only the first call after the flag is cleared loads the pack. Later calls
     * return the stored result, even if it is null, until applyIconPack resets the flag.
     */
    fun getIconPack(): IconPackResources? {
        synchronized(this) {
            if(iconPackLoading.getAndSet(true)) {
                return iconPack
            }
            iconPack = loadIconPack(getIconPackPackage())
            return iconPack
        }
    }

    private fun clearIconCache() {
        cachedEntries = null
    }

    /**
     * getIdentifier returns 0 when the system has no such resource, and getIconMaskName then
     * reports null.
     */
    private val iconMaskResId = Resources.getSystem().getIdentifier("config_icon_mask", "string", "android")

    private fun getIconMaskName(context: Context): String? {
        if (iconMaskResId == 0) return null
        return context.resources.getString(iconMaskResId)
    }

    /**
     * resourceName is resolved as a fully qualified name, since no type or package is passed
     * separately. Any failure, including an unknown package, returns null.
     */
    fun loadShortcutIcon(iconResource: Intent.ShortcutIconResource, density: Int): Drawable? {
        try {
            val resourcesForApplication: Resources = packageManager.getResourcesForApplication(iconResource.packageName)
            if (resourcesForApplication != null) {
                return resourcesForApplication.getDrawableForDensity(resourcesForApplication.getIdentifier(iconResource.resourceName, null, null), density, null)
            }
        } catch (ignored: Exception) {
        }
        return null
    }

    fun applyCompactSize(view: View) {
        // For example, an iconSize of 48 gives (48 * 0.9167).toInt() = 44.
        val compactSize = (iconSize * 0.9167).toInt()
        setViewSize(view, compactSize)
    }

    fun setViewSize(view: View, toSize: Int = iconSize) {
        // The params are changed in place and assigned back, so the view picks up the new size;
        // the view must already have layout params.
        view.layoutParams = view.layoutParams
            .also { lp -> lp.height = toSize;  lp.width = toSize }
    }

    /**
     * Only types -1 through 6 are valid; any other value throws SwitchCaseException.
     */
    fun getIconSizeFromType(type: Int): Int {
        return context.resources.getDimensionPixelSize(
            when (type) {
                -1 -> R.dimen.app_icon_size_a
                0 -> R.dimen.app_icon_size_b
                1 -> R.dimen.app_icon_size_c
                2 -> R.dimen.app_icon_size_d
                3 -> R.dimen.app_icon_size_e
                4 -> R.dimen.app_icon_size_f
                5 -> R.dimen.app_icon_size_g
                6 -> R.dimen.app_icon_size_h
                else -> throw SwitchCaseException(type)
            }
        )
    }

    fun loadIconPack(packageName: String?): IconPackResources? {
        return when (packageName) {
            null -> null
            "~dots~" -> DotsIconPackResources(context)
            else -> {
                try {
                    IconPackLoader.load(context, packageName)
                } catch (_: Exception) {
                    null
                }
            }
        }
    }

    /**
     * Compares the stored mask name with the current system one, so a change to the adaptive icon
     * shape triggers a full icon reload.
     */
    fun reinitializeIconsIfAdaptiveShapeChanged(appContainer: AppContainer) {
        val previousName = prefs.getString("dralalio.launcher.key.ADAPTIVE_ICON_SHAPE_PATH", null)
        val currentName = getIconMaskName(context)
        if (previousName == currentName) {
            // Shape did not change, icons can be reused
            return
        }
        // Reload all icons, then store the new shape
        appContainer.launch {
            IconLoader(
                appContainer,
                IconLoader.Type.ALL_ICONS,
                false
            ).load()
            // The new name is stored only after the reload finishes, so an interrupted reload is
            // retried on the next check.
            with(prefs.edit()) {
                putString("dralalio.launcher.key.ADAPTIVE_ICON_SHAPE_PATH", currentName)
                apply()
            }
        }
    }

    fun setCachedEntries(pack: IconPackKey, entries: List<CachedEntry>) {
        // Entries for any pack other than the one stored in preferences are dropped.
        if (getIconPackPackage() == pack.packageName) {
            cachedEntries = entries
        }
    }

    fun getCachedEntries(pack: IconPackKey): List<CachedEntry>? {
        return if (getIconPackPackage() == pack.packageName) {
            cachedEntries
        } else null
    }

    fun getUseRoundIcons(): Boolean {
        return prefs.getBoolean("dralalio.launcher.key.USE_ROUND_ICONS", false)
    }

    /**
     * Runs after the property initializers above. iconSize must be set before iconDensity, which
     * is derived from it.
     */
    init {
        iconSize = getIconSizeFromType(iconSizeType)
        iconDensity = getClosestDensity(iconSize)
    }

    /**
     * Clears the loading flag so the next getIconPack reloads, stores the new choice, drops
     * entries cached for the old pack, and then reloads the app icons in the background.
     */
    fun applyIconPack(appContainer: AppContainer, forPackage: IconPackInfo?) {
        iconPackLoading.set(false)
        with (prefs.edit()) {
            putString("dralalio.launcher.key.ICON_PACK_PACKAGE", forPackage?.packageName)
            putString("dralalio.launcher.key.ICON_PACK_LABEL", forPackage?.label)
            apply()
        }
        clearIconCache()
        appContainer.launch { IconLoader(appContainer, IconLoader.Type.APP_ICONS_WITHOUT_LAUNCHER_ICON).load() }
    }
}
