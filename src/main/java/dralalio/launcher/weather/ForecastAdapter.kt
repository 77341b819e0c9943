package dralalio.launcher.weather

import androidx.annotation.DrawableRes

class ForecastAdapter {
    /** One forecast entry: its text (a temperature) and its weather icon. */
    data class Item(val text: String, @DrawableRes val iconRes: Int)
}
