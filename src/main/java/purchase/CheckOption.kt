package purchase

import android.view.View

/**
 * A setting that a confirm dialog offers: a checkable one gets the enable buttons, any other the
 * option's own buttons, whose click runs [action].
 */
class CheckOption(
    val settings: Settings,
    private val text: CharSequence,
    private val negativeText: CharSequence?,
    private val action: (View) -> Unit
) {
    class Settings(val isCheckable: Boolean)

    class Result(val positiveText: CharSequence, val negativeText: CharSequence?, private val action: (View) -> Unit) {
        fun onClick(v: View) = action(v)
    }

    /** Only a negative result offers the negative text. */
    fun toResult(negative: Boolean) = Result(text, if (negative) negativeText else null, action)
}
