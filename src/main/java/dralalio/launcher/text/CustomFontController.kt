/*
 * Manages the launcher's font choice: the font type and custom font file name live in
 * SharedPreferences, createFontSet turns them into a FontSet, and resolveTypeface picks one of its
 * five typefaces for each view. Construction order matters: the legacy font is migrated first so
 * that the font set built next already sees the new keys, and only then is the controller
 * registered for activity results. An import runs from the document picker through
 * onActivityResult, importFontFromUri, writeFontFile, enforceFontCacheLimits and installFont.
 * Every font change ends in notifyFontChanged, which either restarts the app or rebuilds fontSet
 * and reloads the UI. Custom fonts are only used or stored while storage.license.isPro() is true.
 */
package dralalio.launcher.text

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.TypedArray
import android.graphics.Typeface
import android.net.Uri
import android.provider.OpenableColumns
import android.widget.Toast
import androidx.core.content.edit
import dralalio.launcher.R
import dralalio.launcher.core.LauncherScope
import dralalio.launcher.savesystem.Defaults
import dralalio.launcher.util.AppRestarter
import dralalio.launcher.util.RuntimeFlags
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.CamelCaseSplitter
import common.ActivityHost
import common.logException
import common.FontResources
import common.LauncherStorage
import common.warning
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CustomFontController(
	private val context: Context,
	private val preferences: SharedPreferences,
	private val storage: LauncherStorage,
	private val host: ActivityHost,
) : ActivityHost.ResultListener {
	/**
	 * Holds the typefaces of one font choice, and selectTypeface maps the two flags onto them:
	 * (true, false) gives altTypeface, (true, true) titleTypeface, (false, false) boldTypeface and
	 * (false, true) altBoldTypeface.
	 */
	class FontSet(
		private val boldTypeface: Typeface,
		private val altBoldTypeface: Typeface,
		private val altTypeface: Typeface,
		private val titleTypeface: Typeface,
		val defaultTypeface: Typeface,
	) {
		fun selectTypeface(boldFonts: Boolean, alternativeFonts: Boolean): Typeface {
			return when {
				boldFonts -> when (alternativeFonts) {
					false -> altTypeface
					true -> titleTypeface
				}
				else -> when (alternativeFonts) {
					false -> boldTypeface
					true -> altBoldTypeface
				}
			}
		}
	}

	/**
	 * Built in init and replaced by initFontSet on every in-place font change; resolveTypeface
	 * reads it.
	 */
	lateinit var fontSet: FontSet

	init {
		migrateLegacyFont()
		initFontSet()
		host.addResultListener(this)
	}

	// Moves a font stored in the old location into the fonts directory.
	private fun migrateLegacyFont() {
		// The legacy key marks an unmigrated install, so without it the migration has nothing to
		// do.
		if (!preferences.contains("dralalio.launcher.key.CUSTOM_FONT_NAME")) {
			return
		}

		val legacyFontFile = File(context.filesDir, "launcher_font.ttf")
		// The font is named after the stored legacy font name, or "customFont" when that value is
		// null.
		val fontFileName = "${preferences.getString("dralalio.launcher.key.CUSTOM_FONT_NAME", null) ?: "customFont"}.ttf"
		val fontFile = File(getFontsDir(), fontFileName)
		try {
			if (legacyFontFile.exists()) {
				// Kotlin's copyTo creates the fonts directory if needed and throws when the target
				// already exists; any such failure is only printed.
				legacyFontFile.copyTo(fontFile)
				legacyFontFile.delete()
				preferences.edit {
					putString("dralalio.launcher.key.CUSTOM_FONT_FILE_NAME", fontFileName)
					setFontType(FONT_TYPE_CUSTOM)
				}
			}
		} catch (e: Exception) {
			e.printStackTrace()
		}

		// The legacy key is removed even if copying failed, so the migration is attempted only
		// once.
		preferences.edit {
			remove("dralalio.launcher.key.CUSTOM_FONT_NAME")
		}
	}

	private fun initFontSet() {
		fontSet = createFontSet()
	}

	private fun getFontsDir(): File {
		return File(context.filesDir, "fonts")
	}

	private fun getFontType(): Int {
		val fontType = preferences.getInt("dralalio.launcher.key.FONT_TYPE", Defaults.Fonts.defaultFontType())
		// The stored value is kept, so the custom font comes back if the license becomes pro
		// again.
		if (fontType == FONT_TYPE_CUSTOM && !storage.license.isPro()) {
			// Fall back to the default when custom fonts are not available
			return Defaults.Fonts.defaultFontType()
		}

		return fontType
	}

	private fun setFontType(type: Int) {
		// Throws IllegalArgumentException for a custom type without a pro license.
		require(type != FONT_TYPE_CUSTOM || storage.license.isPro())

		preferences.edit(commit = shouldCommitNow()) {
			putInt("dralalio.launcher.key.FONT_TYPE", type)
		}
	}

	private fun isHybridMode(): Boolean {
		return preferences.getBoolean("dralalio.launcher.key.CUSTOM_FONT_USE_HYBRID_MODE", true)
	}

	private fun setHybridMode(useHybridMode: Boolean) {
		preferences.edit(commit = shouldCommitNow()) {
			putBoolean("dralalio.launcher.key.CUSTOM_FONT_USE_HYBRID_MODE", useHybridMode)
		}
		notifyFontChanged()
	}

	// When a font change restarts the app, preferences are written synchronously.
	private fun shouldCommitNow(): Boolean {
		// Committing synchronously makes sure the value is on disk before AppRestarter ends the
		// process in notifyFontChanged.
		return RuntimeFlags.restartRequired && !RuntimeFlags.restartSuppressed
	}

	fun getFontDisplayName(): String {
		return when (getFontType()) {
			FONT_TYPE_SYSTEM -> context.getString(R.string.font_name_system)
			FONT_TYPE_CUSTOM -> {
				// A null or empty stored file name falls back to the generic font name string.
				getCustomFontFileName()?.takeIf { it.isNotEmpty() }?.let { toDisplayName(it) }
					?: context.getString(R.string.font_name_fallback)
			}
			FONT_TYPE_DEFAULT -> context.getString(R.string.font_name_default_v2)
			FONT_TYPE_NIAGARA -> context.getString(R.string.font_family_niagara_pro)
			else -> throw SwitchCaseException(getFontType())
		}
	}

	// Makes a font file of the fonts directory the current font.
	private fun installFont(fontFile: File) {
		// Both checks throw IllegalArgumentException, so callers must pass a file from
		// getFontsDir() and hold a pro license.
		require(fontFile.parentFile == getFontsDir())
		require(storage.license.isPro())

		// Marks the font as recently used, so it is evicted last.
		try {
			// enforceFontCacheLimits evicts by lastModified, so this timestamp decides eviction
			// order.
			fontFile.setLastModified(System.currentTimeMillis())
		} catch (e : Exception) {
			logException(e)
		}

		storeFontFileName(fontFile.name)
		setFontType(FONT_TYPE_CUSTOM)

		notifyFontChanged()
	}

	private fun getCustomFontFileName(): String? {
		return preferences.getString("dralalio.launcher.key.CUSTOM_FONT_FILE_NAME", null)
	}

	private fun storeFontFileName(fontFileName: String) {
		preferences.edit(commit = shouldCommitNow()) {
			putString("dralalio.launcher.key.CUSTOM_FONT_FILE_NAME", fontFileName)
		}
	}

	private fun loadSystemTypeface(): Typeface {
		return Typeface.DEFAULT
	}

	/**
	 * Returns null when the file is missing, when parsing throws a RuntimeException, or when the
	 * result equals Typeface.DEFAULT, which is treated as a failed load; writeFontFile and the
	 * dialog use this as their validity check.
	 */
	private fun loadTypeface(file: File): Typeface? {
		if (!file.exists()) {
			return null
		}

		return try {
			Typeface.createFromFile(file).takeUnless { it == Typeface.DEFAULT }
		} catch (runException: RuntimeException) {
			null
		}
	}

	private fun loadWorkSansMedium(): Typeface {
		return FontResources.getFont(context, R.font.work_sans_medium)
	}

	private fun loadWorkSans(): Typeface {
		return FontResources.getFont(context, R.font.work_sans)
	}

	private fun loadJosefinSans(): Typeface {
		return FontResources.getFont(context, R.font.josefin_sans)
	}

	private fun loadJosefinSansBold(): Typeface {
		return FontResources.getFont(context, R.font.josefin_sans_bold)
	}

	private fun loadJosefinSansRegular(): Typeface {
		return FontResources.getFont(context, R.font.josefin_sans_regular)
	}

	private fun createFontSet(): FontSet {
		val fontType = getFontType()
		// The custom set is used only when the type is custom, a pro license exists, a file name
		// is stored and the file loads; otherwise control falls through to the when below.
		if (fontType == FONT_TYPE_CUSTOM && storage.license.isPro()) {
			val fontFileName = getCustomFontFileName()
			if (fontFileName != null) {
				val normalTypeface = loadTypeface(File(getFontsDir(), fontFileName))
				val boldTypeface = Typeface.create(normalTypeface, Typeface.BOLD)
				if (normalTypeface != null) {
					// In hybrid mode Work Sans fills the first slot and the custom font the
					// others; without it the custom font fills every slot except the title, which
					// gets its bold variant.
					var (regularTypeface, altTypeface) = when {
						isHybridMode() -> Pair(loadWorkSans(), normalTypeface)
						else -> Pair(normalTypeface, normalTypeface)
					}

					return FontSet(regularTypeface, altTypeface, altTypeface, boldTypeface, altTypeface)
				}
			}
		}

		// A custom type whose file failed to load reaches the else branch.
		when (fontType) {
			FONT_TYPE_SYSTEM -> {
				val systemTypeface = loadSystemTypeface()
				return FontSet(
					boldTypeface = systemTypeface,
					altBoldTypeface = systemTypeface,
					altTypeface = systemTypeface,
					titleTypeface = Typeface.create("sans-serif-medium", Typeface.NORMAL),
					defaultTypeface = Typeface.create("sans-serif-light", Typeface.NORMAL)
				)
			}
			FONT_TYPE_NIAGARA -> {
				return FontSet(
					boldTypeface = loadWorkSans(),
					altBoldTypeface = loadJosefinSans(),
					altTypeface = loadJosefinSans(),
					titleTypeface = loadJosefinSansBold(),
					defaultTypeface = loadJosefinSansRegular()
				)
			}
			else -> {
				// Default font, also used when the custom font cannot be loaded
				return FontSet(
					boldTypeface = loadWorkSans(),
					altBoldTypeface = loadWorkSansMedium(),
					altTypeface = loadJosefinSans(),
					titleTypeface = loadJosefinSansBold(),
					defaultTypeface = loadWorkSans()
				)
			}
		}
	}

	private fun notifyFontChanged() {
		// A pending restart rebuilds everything, so the font set only needs rebuilding when no
		// restart happens.
		if (shouldCommitNow()) {
			AppRestarter.restart(context)
		} else {
			// Rebuild the font set before the UI reloads.
			initFontSet()
			host.ui.reload()
		}
	}

	fun resolveTypeface(baseTypeface: Typeface?, styleAttributes: TypedArray? = null): Typeface {
		// The FontRole boldFonts attribute sets the first flag; a bold base typeface sets the second.
		val boldFonts = styleAttributes?.getBoolean(R.styleable.FontRole_boldFonts, false) ?: false
		// With no base typeface and no attributes both flags are false, which selects
		// boldTypeface.
		val alternativeFonts = baseTypeface?.isBold ?: false
		return fontSet.selectTypeface(boldFonts, alternativeFonts)
	}

	override fun onActivityResult(
		activity: Activity,
		requestCode: Int,
		resultCode: Int,
		data: Intent?
	): Boolean {
		// The request code is consumed whether or not the import succeeds; other codes return
		// false so other listeners can handle them.
		when (requestCode) {
			REQUEST_CODE_OPEN_FONT -> {
				// A cancelled picker returns without an error toast.
				if (resultCode != Activity.RESULT_OK) {
					return true
				}

				// A missing data URI counts as a failed import and shows the invalid-font message.
				val imported = data?.data?.let { importFontFromUri(it) } ?: false
				if (imported) {
					host.ui.reload()
				} else {
					Toast.makeText(activity, R.string.error_font_invalid, Toast.LENGTH_SHORT).show()
				}
				return true
			}
			else -> return false
		}
	}

	override fun onPermissionResult(
		activity: Activity,
		requestCode: Int,
		permissions: String,
		grantResults: Boolean,
	): Boolean {
		// No permission results are handled here.
		return false
	}

	private fun importFontFromUri(fontUri: Uri): Boolean {
		val fileInfo = queryFontInfo(fontUri) ?: return false
		// Files above MAX_FONT_SIZE (8,000,000 bytes) are rejected before anything is copied.
		if (fileInfo.size > MAX_FONT_SIZE) {
			return false
		}

		// A provider without a display name has no file name to store, so the import fails.
		val fileName = fileInfo.fileName ?: return false
		val inputStream = context.contentResolver.openInputStream(fontUri) ?: return false
		return tryInstallFont(inputStream, fileName)
	}

	private fun tryInstallFont(inputStream: InputStream, fileName: String): Boolean {
		// Any I/O or require failure is logged as a warning and reported as a failed import.
		return try {
			writeFontFile(inputStream, fileName)
		} catch (e: Exception) {
			e.warning()
			return false
		}
	}

	private fun writeFontFile(inputStream: InputStream, fileName: String): Boolean {
		require(storage.license.isPro())

		// mkdir's result is ignored; if the directory is still missing, FileOutputStream throws
		// and tryInstallFont returns false.
		getFontsDir().mkdir()
		// Only the last path segment is used, so the file stays in the fonts directory
		val fontFile = File(getFontsDir(), File(fileName).name)
		// A file with the same name is overwritten.
		inputStream.use {
			FileOutputStream(fontFile).use { outputStream ->
				inputStream.copyTo(outputStream)
			}
		}

		// Files that do not load as a typeface are deleted at once, so the directory holds only
		// loadable fonts.
		if (loadTypeface(fontFile) == null) {
			fontFile.delete()
			return false
		}

		if (!enforceFontCacheLimits(fontFile)) {
			return false
		}

		installFont(fontFile)
		return true
	}

	/**
	 * Returns null for an empty cursor or an unreadable URI; a missing column gives index -1,
	 * whose getString or getLong throws and is caught by the generic handler.
	 */
	private fun queryFontInfo(uri: Uri): FontFileInfo? {
		return try {
			val cursor = context.contentResolver.query(uri, null, null, null, null) ?: return null
			cursor.use {
				if (it.moveToFirst()) {
					val fileName = it.getString(it.getColumnIndex(OpenableColumns.DISPLAY_NAME))
					val size = it.getLong(it.getColumnIndex(OpenableColumns.SIZE))
					FontFileInfo(fileName, size)
				} else {
					null
				}
			}
		} catch (securityException: SecurityException) {
			null
		} catch (exception: Exception) {
			exception.warning()
			null
		}
	}

	/**
	 * fileName is nullable because the provider's display name may be null.
	 */
	class FontFileInfo(
		val fileName: String?,
		val size: Long,
	)

	private fun enforceFontCacheLimits(newFontFile: File): Boolean {
		/**
		 * The size is read before any deletion, because a later delete of this same file would
		 * make length() return 0.
		 */
		val newFontFileSize = newFontFile.length()

		// Drop the current custom font if it is too large
		if (!deleteOversizedLauncherFont()) {
			return false
		}

		/**
		 * If the import overwrote the current custom font under the same name and was over
		 * 1,000,000 bytes, deleteOversizedLauncherFont just removed it, so the import fails here.
		 */
		if (!newFontFile.exists()) {
			return false
		}

		// Evict the least recently used fonts until the count and size limits are met
		while (true) {
			// The new file is excluded from both the count and the eviction candidates.
			val fontFiles = getFontsDir().listFiles()?.filterTo(ArrayList()) { it != newFontFile }

			if (fontFiles.isNullOrEmpty()) {
				break
			}

			val totalSize = fontFiles.sumOf { it.length() }
			// Example: a new 1.5 MB font and three others totalling 3 MB make 4.5 MB, over
			// 4,000,000, so the oldest other file is deleted and the list rebuilt.
			if (fontFiles.size <= MAX_ACTIVATED_FONTS_COUNT && (totalSize + newFontFileSize) <= MAX_FONT_CACHE_SIZE) {
				break
			}

			val deleted = try {
				fontFiles.minBy { it.lastModified() }.delete()
			} catch (e: SecurityException) {
				false
			}

			// If a file cannot be deleted the loop could not progress, so the new font is dropped.
			if (!deleted) {
				// Impossible de libérer l'espace nécessaire
				newFontFile.delete()
				return false
			}
		}

		return true
	}

	private fun deleteOversizedLauncherFont(): Boolean {
		val customFont = getCustomFontFileName()?.let { File(getFontsDir(), it) }
		// Only a current custom font larger than ABSOLUTE_MAX_FONT_CACHE_SIZE is removed; the
		// result is false only when that deletion fails.
		if (customFont != null && customFont.exists() && customFont.length() > ABSOLUTE_MAX_FONT_CACHE_SIZE) {
			return customFont.delete()
		}

		return true
	}

	private fun populateFontItems(
		builder: OptionDialog.Options.Builder,
		scope: LauncherScope,
		fontFiles: List<File>
	) {
		builder.setTitle(R.string.pref_font)

		// System font item
		builder.addItem(FontTypeOption(FONT_TYPE_SYSTEM), R.string.font_name_system, typeface = loadSystemTypeface())

		// Default font item
		builder.addItem(FontTypeOption(FONT_TYPE_DEFAULT), R.string.font_name_default_v2, summary = context.getString(
			R.string.concatenation_colon,
			context.getString(R.string.font_primary_font),
			context.getString(R.string.font_name_work_sans),
		), typeface = loadWorkSansMedium())

		// Niagara item
		builder.addItem(FontTypeOption(FONT_TYPE_NIAGARA), R.string.font_family_niagara_pro, summary = context.getString(
			R.string.concatenation_colon,
			context.getString(R.string.font_primary_font),
			context.getString(R.string.font_name_josefin_sans),
		), typeface = loadJosefinSans())

		// selectedItem can carry the custom type even when no custom item is added below, because
		// the stored file is not among fontFiles.
		val selectedItem = FontTypeOption(getFontType())
		val currentFontFileName = getCustomFontFileName()
		val currentCustomFont = if (getFontType() == FONT_TYPE_CUSTOM) {
			fontFiles.find { it.name == currentFontFileName }
		} else {
			null
		}
		// Imported fonts are sorted by name only when the current custom font was split off;
		// otherwise they keep listing order.
		val importedFonts = if (currentCustomFont != null) {
			fontFiles
				.filter { it != currentCustomFont }
				.sortedBy { it.name }
		} else {
			fontFiles
		}

		if (currentCustomFont != null) {
			// Hybrid mode item for the current custom font
			val summary = context.getString(R.string.concatenation_hybrid_font,
				context.getString(R.string.font_hybrid_mode),
				context.getString(if (isHybridMode()) { R.string.state_enabled } else { R.string.state_disabled }),
				context.getString(R.string.button_tap_to_change)
			)

			// Uses the altBoldTypeface slot, which in a custom set holds the custom font.
			builder.addItem(FontTypeOption(FONT_TYPE_CUSTOM), title = getFontDisplayName(), summary = summary, typeface = fontSet.selectTypeface(false, true))
		}

		if (importedFonts.isNotEmpty()) {
			// Imported font items
			for (importedFont in importedFonts) {
				val font = loadTypeface(importedFont)
				// Files that no longer load are left out of the list but not deleted.
				if (font != null) {
					builder.addItem(FontFileOption(importedFont), title = toDisplayName(importedFont.name), typeface = font, onLongClick = {
						importedFont.delete()
						reopenFontDialog(scope)
					})
				}
			}

			builder.addHint(R.string.font_remove_hint)
		}

		builder.setSelected(selectedItem)
		builder.setOnSelectListener(dismissOnSelect = true) { option ->
			when (option) {
				is FontFileOption -> installFont(option.file)
				is FontTypeOption -> {
					// Tapping the current custom item toggles hybrid mode instead of reselecting
					// it, and setHybridMode already notifies.
					if (option.type == FONT_TYPE_CUSTOM) {
						setHybridMode(!isHybridMode())
					} else if (option.type != selectedItem.type) {
						setFontType(option.type)
						notifyFontChanged()
					}
				}
			}
		}
		builder.addButton(R.string.font_add_custom_font) {
			openFontPicker(scope)
		}
	}

	private fun reopenFontDialog(scope: LauncherScope) {
		// Dialogs are closed first, then the dialog is rebuilt from a fresh directory listing.
		scope.dialogManager.closeDialogs {
			showFontDialog(scope)
		}
	}

	private fun openFontPicker(scope: LauncherScope) {
		scope.dialogManager.closeDialogs {
			val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
				.addCategory(Intent.CATEGORY_OPENABLE)
				.setType("*/*")
			host.startActivityForResult(intent, REQUEST_CODE_OPEN_FONT)
		}
	}

	fun showFontDialog(scope: LauncherScope) {
		scope.launch {
			// The directory is listed on the IO dispatcher, and the dialog is built afterwards in
			// the scope's own context.
			val fontFiles = withContext(Dispatchers.IO) {
				getFontsDir().listFiles()?.toList().orEmpty()
			}
			scope.dialogManager.showOptions { builder ->
				populateFontItems(builder, scope, fontFiles)
			}
		}
	}

	private fun toDisplayName(fileName: String?): String {
		if (fileName.isNullOrBlank()) {
			return ""
		}

		return CamelCaseSplitter.splitCamelCase(fileName.stripExtension(), true).toString()
	}

	private fun String.stripExtension(): String {
		// Only the last extension is removed: "a.b.ttf" becomes "a.b", and a name without a dot is
		// returned whole.
		return substringBeforeLast(".")
	}

	companion object {
		/**
		 * Byte limits for imports and the fonts directory follow; the FONT_TYPE values are what is
		 * stored under the FONT_TYPE preference key.
		 */
		private const val REQUEST_CODE_OPEN_FONT = 5404
		private const val MAX_FONT_SIZE = 8000000
		private const val MAX_ACTIVATED_FONTS_COUNT = 9
		private const val MAX_FONT_CACHE_SIZE = 4_000_000
		private const val ABSOLUTE_MAX_FONT_CACHE_SIZE = 1_000_000

		private const val FONT_TYPE_SYSTEM = 0
		private const val FONT_TYPE_CUSTOM = 1
		private const val FONT_TYPE_DEFAULT = 2
		private const val FONT_TYPE_NIAGARA = 3
	}
}
