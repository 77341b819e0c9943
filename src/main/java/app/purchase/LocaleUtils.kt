/*
 * Adds Locale and LocaleList helpers: Arabic and Cyrillic script checks that fall back to ICU
 * likely subtags, a Korean language check, and a copy of a LocaleList into a mutable list in index
 * order.
 */
package app.purchase

import android.icu.util.ULocale
import android.os.LocaleList
import java.util.Locale

public val Locale.isArabic: Boolean
  get() = scriptOrDefault == "Arab"
public val LocaleList.toLocaleList: MutableList<Locale>
  get() {
    val size = size()
    val locales = ArrayList<Locale>(size)
    repeat(size) { i ->
      locales += this[i]
    }
    return locales
  }
public val Locale.isCyrillic: Boolean
  get() = scriptOrDefault == "Cyrl"
// Falls back to the likely script when the locale does not specify one
private val Locale.scriptOrDefault: String
  get() {
    val script = script
    return if (script.isNotEmpty()) script else ULocale.addLikelySubtags(ULocale.forLocale(this)).script
  }
public val Locale.isKorean: Boolean
  get() = "ko" == language
