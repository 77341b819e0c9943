/*
 * Drives the launcher's weather manager through a fully set-up HomeActivity under Robolectric,
 * with the platform geocoder replaced by a shadow. Each test opens the manager's dialogs, finds
 * and clicks views by their text, then checks the shared preferences and what the manager reports.
 * The main looper only runs when the tests idle it, so they idle after each step that posts work,
 * and poll where results arrive asynchronously. The units test changes the default locale, so the
 * locale saved when the test instance was built is put back after each test.
 */
package dralalio.launcher.weather

import android.Manifest
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.core.Permissions
import dralalio.launcher.ui.HomeActivity
import java.time.Duration
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast

/** The device's geocoder: one place for any coordinates, and the places named so. */
@Implements(Geocoder::class)
class PlacesGeocoder {
    companion object {
        /**
         * Reporting the geocoder as present lets the manager use it under the shadow.
         */
        @JvmStatic @Implementation
        fun isPresent() = true

        /**
         * Builds a US-locale address carrying the given locality and coordinates.
         */
        fun place(name: String, lat: Double, lon: Double) = Address(Locale.US).apply {
            locality = name
            latitude = lat
            longitude = lon
        }
    }

    /**
     * Any coordinates reverse-geocode to a single place named Lyon at those same coordinates; max
     * is ignored.
     */
    @Implementation
    fun getFromLocation(lat: Double, lon: Double, max: Int) = listOf(place("Lyon", lat, lon))

    /**
     * A search returns the queried name at 48.5, 2.25, followed by a "Nowhere" address whose
     * latitude and longitude were never set. The search test checks that this second address is
     * not listed.
     */
    @Implementation
    fun getFromLocationName(name: String, max: Int, a: Double, b: Double, c: Double, d: Double) =
        listOf(place(name, 48.5, 2.25), Address(Locale.US).apply { locality = "Nowhere" })
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlacesGeocoder::class])
class WeatherManagerTest {

    /**
     * JUnit builds a new instance for each test, so each test gets a freshly set-up activity and
     * its container's weather manager and preferences.
     */
    private val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
    private val container = LauncherApplication.getContainer(home)
    private val weather = container.weatherManager()
    private val prefs = container.getPreferences()
    private val locale = Locale.getDefault()

    @After
    fun restoreLocale() = Locale.setDefault(locale)

    /**
     * Runs the main-looper tasks that fall due within the next two seconds, including delayed ones
     * such as dialog animations.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    /**
     * Flattens the view tree under the content view depth-first, each parent before its children.
     */
    private fun views(root: View = home.findViewById(android.R.id.content)): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /**
     * Takes the last shown TextView with the resource's text in tree order, so where texts repeat,
     * the view added latest under the content view is clicked.
     */
    private fun click(text: Int) = views().filterIsInstance<TextView>().last { it.text == home.getText(text) && it.isShown }.performClick()

    /**
     * EditTexts are excluded so that the typed query does not count as a listed result.
     */
    private fun shown(text: String) = views().any { it is TextView && it !is EditText && it.isShown && it.text.toString() == text }

    @Test
    fun unitsDefaultByCountryAndTheDialogWritesTheChoice() {
        Locale.setDefault(Locale.US)
        // With no stored choice, the US default is imperial.
        assertFalse(weather.usesMetricUnits())
        // Converted before rounding: 28 °C is 82.4 °F, -2 °C is 28.4 °F.
        val preview = weather.getPreviewItems()
        // Items 0 and 5 are the two previews checked; 82.4 and 28.4 round to 82° and 28°.
        assertEquals(listOf("82°", "28°"), listOf(preview[0].text, preview[5].text))
        assertEquals(R.drawable.ic_weather_clear, preview[0].iconRes)

        weather.updateUnits()
        idle()
        click(R.string.weather_units_metric)
        idle()
        // Choosing metric in the units dialog writes this preference as true, and the preview then
        // shows Celsius again.
        assertTrue(prefs.getBoolean("dralalio.launcher.key.USE_METRIC_UNITS", false))
        assertEquals("28°", weather.getPreviewItems()[0].text)

        // Once the stored choice is cleared, the default follows the locale again, and Germany
        // uses metric.
        prefs.edit().clear().commit()
        Locale.setDefault(Locale.GERMANY)
        assertTrue(weather.usesMetricUnits())
    }

    @Test
    fun searchStoresThePickedPlaceAndClearingLeavesNone() {
        weather.chooseLocation()
        idle()
        click(R.string.weather_location_search)
        idle()
        // Exactly one EditText is shown: the search field of the location dialog.
        val query = views().filterIsInstance<EditText>().single { it.isShown }
        query.setText("Paris")
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        var waited = 0
        // The search result arrives asynchronously. This polls up to 500 rounds of 10 ms, idling
        // the looper each round, until "Paris" is listed.
        while (!shown("Paris") && waited++ < 500) {
            Thread.sleep(10)
            idle()
        }
        assertFalse(shown("Nowhere"))
        // Picking the row stores the geocoder's coordinates; 48.5 and 2.25 are exact as floats, so
        // LocationInfo equality holds.
        views().single { it is TextView && it !is EditText && it.text == "Paris" }.performClick()
        assertEquals("Paris", weather.getSummary())
        assertEquals(LocationInfo(48.5f, 2.25f), weather.getStoredLocation())

        weather.clearLocation()
        assertNull(weather.getStoredLocation())
        // With no stored location, the summary falls back to the "none" string.
        assertEquals(home.getString(R.string.pref_weather_location_summary_none), weather.getSummary())
    }

    @Test
    fun automaticLocationAsksForThePermissionAndStoresTheGeocodedFix() {
        // Refused for good: the rationale is shown.
        weather.chooseLocation()
        idle()
        click(R.string.weather_location_automatic)
        idle()
        // Choosing automatic requests exactly one permission, fine location.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(home).lastRequestedPermission.requestedPermissions.single())
        // The result is delivered by hand with the app's shared request code, since nothing in the
        // test answers the request.
        home.onRequestPermissionsResult(Permissions.REQUEST_CODE, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
        assertTrue(shown(home.getString(R.string.dialog_permission_required_location_weather)))
        // A denial leaves the dynamic location off.
        assertFalse(weather.getDynamicLocation())

        // Granted: without Play services the settings check fails and the location is cleared.
        shadowOf(home.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Seeds a stored location so that its removal after the failed settings check can be
        // observed.
        prefs.edit().putFloat("dralalio.launcher.key.WEATHER_LOCATION_LAT", 1f).putFloat("dralalio.launcher.key.WEATHER_LOCATION_LONG", 1f).commit()
        weather.chooseLocation()
        idle()
        click(R.string.weather_location_automatic)
        idle()
        // The settings check fails off the main thread: wait for its result.
        val until = System.currentTimeMillis() + 5000
        // Stops once the stored location is cleared, or after five seconds.
        while (weather.getStoredLocation() != null && System.currentTimeMillis() < until) {
            Thread.sleep(50)
            idle()
        }
        // The dynamic-location flag stays on even though the check failed; only the stored place
        // is cleared, and a toast reports it.
        assertTrue(weather.getDynamicLocation())
        assertNull(weather.getStoredLocation())
        assertEquals(home.getString(R.string.location_unavailable), ShadowToast.getTextOfLatestToast())

        // A fix is reverse-geocoded and stored with its name.
        runBlocking { weather.applyCurrentLocation(Location("gps").apply { latitude = 45.75; longitude = 4.5 }) }
        assertEquals(LocationInfo(45.75f, 4.5f), weather.getStoredLocation())
        // The summary joins "Automatic" and the geocoded name through the app's dot-concatenation
        // string.
        assertEquals(home.getString(R.string.concatenation_dot, "Automatic", "Lyon"), weather.getSummary())
    }
}
