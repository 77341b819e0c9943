/*
 * Decides whether Japanese or Chinese is preferred by checking first the override locale, or the
 * default when there is none, and then the locale list in order until one of the two languages
 * appears. Equality, hashing and toString use only the list. Instances come from the system
 * default list with no override.
 */
package app.purchase

import android.os.LocaleList
import java.util.Locale

class LocaleListCompat private constructor(
    val localeList: LocaleList, private val locale: Locale?) {
    private fun getLocaleOrDefault(): Locale {
        return (if (locale != null) {
            locale
        } else {
            Locale.getDefault()
        })
    }

    fun isJapanesePreferred(): Boolean {
        if (isJapaneseLocale(getLocaleOrDefault())) {
            return true
        }

        // The first ja or zh entry decides; e.g. the list [en, zh, ja] makes this false because zh
        // comes before ja.
        for (index in 0 until localeList.size()) {
            val locale = localeList.get(index)
            return if (isJapaneseLocale(locale)) {
                true
            } else if (isChineseLocale(locale)) {
                false
            } else {
                continue
            }
        }

        return false
    }

    fun isChinesePreferred(): Boolean {
        if (isChineseLocale(getLocaleOrDefault())) {
            return true
        }

        val list = localeList
        for (index in 0 until list.size()) {
            val locale = list.get(index)
            return if (isChineseLocale(locale)) {
                true
            } else if (isJapaneseLocale(locale)) {
                false
            } else {
                continue
            }
        }

        return false
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }

        if (other !is LocaleListCompat) {
            return false
        }

        return localeList == other.localeList
    }

    override fun hashCode(): Int {
        return localeList.hashCode()
    }

    override fun toString(): String {
        return localeList.toString()
    }

    companion object {
        fun createFromSystem(): LocaleListCompat {
            return LocaleListCompat(LocaleList.getDefault(), null)
        }

        /**
         * Compares the language code only, so any region of ja matches; a null locale gives false.
         */
        private fun isJapaneseLocale(locale: Locale?): Boolean {
            return "ja" == locale?.language

        }

        private fun isChineseLocale(locale: Locale?): Boolean {
            return "zh" == locale?.language

        }
    }

}
