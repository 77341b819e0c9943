/*
 * Keeps the weather location and unit choice in the app's shared preferences and walks the user
 * through setting them. A location is stored as float latitude and longitude plus an optional
 * place name, and -1 in either coordinate means no location is set. A location reaches storage in
 * one of two ways. The automatic path asks for the fine-location permission, checks location
 * settings, reads the fused provider and reverse geocodes on the IO dispatcher. The search path
 * runs a geocoder name query and saves the address the user picks. The companion object holds
 * formatting helpers for temperatures, probabilities, icons and themes.
 */
package dralalio.launcher.weather

import dralalio.launcher.dialog.show
import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.IntentSender
import android.content.SharedPreferences
import android.location.Address
import android.location.Geocoder
import android.location.Location
import dralalio.launcher.R
import dralalio.launcher.core.Launcher
import dralalio.launcher.dialog.CallbackDialog
import dralalio.launcher.ui.LauncherActivity
import dralalio.launcher.util.LocationUtils
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.ThreadUtils
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.SettingsClient
import com.google.android.gms.tasks.Task
import common.LocationNotice
import common.PermissionResult
import common.ThemeManager
import common.displayName
import common.report
import java.lang.ref.WeakReference
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Owns weather-related device concerns: permissions, geocoding, settings.
 */
class WeatherManager(private val app: Launcher) {

    /**
     * The dialog starts on the current value, and the preference is written only when the choice
     * differs. Until the user makes a real change, the unit therefore keeps following the locale
     * default that usesMetricUnits falls back to.
     */
    fun updateUnits() {
        val metric = usesMetricUnits()
        app.dialogManager().showDialog(
            CallbackDialog(app, R.string.weather_units, R.string.weather_units_metric, R.string.weather_units_imperial, metric) { useMetric: Boolean ->
                if (useMetric != metric) {
                    getPreferences().edit()
                        .putBoolean("dralalio.launcher.key.USE_METRIC_UNITS", useMetric)
                        .apply()
                }
            }
        )
    }

    fun showLocationPicker() {
        // The summary is set as the message only when weather is enabled and coordinates are
        // stored; otherwise the dialog is shown without a message.
        app.dialogManager().show { dialog ->
            if (checkWeatherEnabled() && hasStoredLocation()) {
                dialog.setMessage(getSummary())
            }
        }
    }

    /** Looks up the coordinates' place name off the main thread and stores both. */
    internal suspend fun applyLocation(lat: Double, lon: Double) {
        // reverseGeocode checks that it runs on a background thread, so it must run on the IO
        // dispatcher. If the lookup yields nothing, the name is null but the coordinates are still
        // saved.
        val locationName = withContext(Dispatchers.IO) {
            reverseGeocode(lat, lon)?.displayName()
        }
        saveLocation(lat, lon, locationName)
    }

    fun clearLocation() {
        // Writing -1 makes getStoredLocation return null. Passing a null name to putString removes
        // the stored name.
        storeLocation(-1f, -1f, null)
    }

    private fun saveLocation(lat: Double, lon: Double, name: String?) {
        // The coordinates are narrowed from Double to Float because preferences store them as
        // floats.
        storeLocation(lat.toFloat(), lon.toFloat(), name)
    }

    private fun storeLocation(lat: Float, lon: Float, name: String?) {
        // All three keys go through one editor and one apply, so the name and both coordinates are
        // committed together.
        val editor = app.sharedPreferences().edit()
        editor.putString("dralalio.launcher.key.WEATHER_LOCATION_NAME", name)
        editor.putFloat("dralalio.launcher.key.WEATHER_LOCATION_LAT", lat)
        editor.putFloat("dralalio.launcher.key.WEATHER_LOCATION_LONG", lon)
        editor.apply()
    }

    /** Blocking reverse geocoding; must not run on the main thread. */
    private fun reverseGeocode(lat: Double, lon: Double): Address? {
        ThreadUtils.checkBackgroundThread()
        // Returns null when no geocoder is present; any lookup exception also yields null rather
        // than propagating.
        if (!Geocoder.isPresent()) return null
        val geocoder = Geocoder(getContext(), Locale.getDefault())
        return try {
            geocoder.getFromLocation(lat, lon, 1)?.firstOrNull()
        } catch (e: Exception) {
            null
        }
    }

    /** Returns only results with coordinates and a display name, or null when the lookup fails. */
    private fun searchLocations(query: String): List<Address>? {
        // Asks for at most three matches. A failed lookup returns null, while matches that all
        // fail the filter give an empty list.
        val geocoder = Geocoder(getContext(), Locale.getDefault())
        return try {
            geocoder.getFromLocationName(query, 3)
                ?.filter { it.hasLatitude() && it.hasLongitude() && !it.displayName().isNullOrEmpty() }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    fun chooseLocation() {
        // Runs once an activity is ready. If the weakly held activity has been collected by then,
        // nothing happens.
        app.activityQueue().runWhenReady { reference: WeakReference<LauncherActivity> ->
            reference.get()?.let { activity ->
                applyDynamicLocation(activity)
            }
        }
    }

    private fun applyDynamicLocation(activity: Activity) {
        if (!app.features().weather().isAvailable()) {
            app.dialogManager().show { dialog ->
                dialog.setMessage(R.string.dialog_weather_unavailable)
            }
        } else {
            // A finishing activity gets no dialog or permission request.
            if (activity.isFinishing) return

            if (!Geocoder.isPresent()) {
                // Searching needs a geocoder, so without one the choice dialog is skipped and the
                // automatic path runs directly.
                chooseDynamicLocation(activity)
            } else {
                // This is captured before the dialog opens. Dismissing the dialog (null) clears
                // the location only if none was stored, so an existing location survives a cancel.
                val hasPreviousValue = getStoredLocation() != null
                app.dialogManager().showDialog(
                    CallbackDialog(app, R.string.weather_location, R.string.weather_location_automatic, R.string.weather_location_search, null) { useDynamic: Boolean? ->
                        when (useDynamic) {
                            true -> chooseDynamicLocation(activity)
                            false -> showLocationSearch(activity)
                            null -> if (!hasPreviousValue) clearLocation()
                        }
                    }
                )
            }
        }
    }

    private fun showLocationSearch(activity: Activity) {
        app.dialogManager().show { dialog ->
            dialog.setLocationSearch(activity, ::searchLocations) { address: Address ->
                setDynamicLocation(false)
                // Before saving a searched address, the location is marked as not dynamic, so
                // getSummary shows the bare name.
                applyAddress(address)
            }
        }
    }

    private fun applyAddress(address: Address) {
        saveLocation(address.latitude, address.longitude, address.displayName())
    }

    private fun chooseDynamicLocation(activity: Activity) {
        // Only a weak reference is held across the suspending permission request. If the activity
        // is gone once the request returns, no location is fetched.
        val weakActivity = WeakReference(activity)
        app.launch {
            val permissionResult = app.permissions().request(
                Manifest.permission.ACCESS_FINE_LOCATION
            )
            // The dynamic flag is true only after a grant, and it is written before any location
            // is fetched.
            setDynamicLocation(permissionResult == PermissionResult.GRANTED)
            when (permissionResult) {
                PermissionResult.GRANTED -> {
                    weakActivity.get()?.let { safeActivity ->
                        requestCurrentLocation(safeActivity)
                    }
                }

                // A permanent denial shows the rationale; any other non-granted result only leaves
                // the dynamic flag false.
                PermissionResult.DENIED_FOREVER -> {
                    app.permissions().showRationale(
                        app,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        R.string.dialog_permission_required_location_weather
                    )
                }

                else -> {}
            }
        }
    }

    // ========== Queries ==========

    fun needsLocationSetup(): Boolean = checkWeatherEnabled() && !hasStoredLocation()

    suspend fun applyCurrentLocation(location: Location) {
        applyLocation(location.latitude, location.longitude)
    }

    fun getDynamicLocation(): Boolean =
        getPreferences().getBoolean("dralalio.launcher.key.WEATHER_LOCATION_IS_DYNAMIC", false)

    fun setDynamicLocation(dynamic: Boolean) {
        val editor = getPreferences().edit()
        editor.putBoolean("dralalio.launcher.key.WEATHER_LOCATION_IS_DYNAMIC", dynamic)
        editor.apply()
    }

    /** Returns the stored coordinates, or null while either of them still holds the -1 marker. */
    fun getStoredLocation(): LocationInfo? {
        // Both coordinates must differ from -1; the stored name is not consulted.
        val prefs = app.sharedPreferences()
        val lat = prefs.getFloat("dralalio.launcher.key.WEATHER_LOCATION_LAT", -1F)
        val lng = prefs.getFloat("dralalio.launcher.key.WEATHER_LOCATION_LONG", -1F)
        if (lat != -1F && lng != -1F) return LocationInfo(lat, lng)
        return null
    }

    private fun hasStoredLocation(): Boolean = getStoredLocation() != null

    /**
     * Weather counts as enabled only when the preference is on and the feature is available.
     */
    private fun checkWeatherEnabled(): Boolean =
        getPreferences().getBoolean("dralalio.launcher.key.WEATHER_ENABLED", false) &&
            app.features().weather().isAvailable()

    fun getSummary(): String {
        val context = app.context()
        val name = app.sharedPreferences().getString("dralalio.launcher.key.WEATHER_LOCATION_NAME", null)
        // For example, name "Paris" with the dynamic flag set gives the automatic label joined
        // with "Paris". With no name stored, the "none" summary is returned even if coordinates
        // exist.
        if (name != null) {
            if (!app.sharedPreferences().getBoolean("dralalio.launcher.key.WEATHER_LOCATION_IS_DYNAMIC", false)) {
                return name
            }
            return app.context().getString(
                R.string.concatenation_dot,
                context.getText(R.string.weather_location_automatic),
                name
            )
        }
        return context.getString(R.string.pref_weather_location_summary_none)
    }

    // ========== Units ==========

    fun usesMetricUnits(): Boolean = getPreferences()
        .getBoolean("dralalio.launcher.key.USE_METRIC_UNITS", isMetricCountry())

    private fun isMetricCountry(): Boolean {
        val imperialCountries = arrayOf("US", "LR", "MM")
        // The check compares the default locale's country code; an empty or unlisted code counts
        // as metric.
        return !imperialCountries.contains(Locale.getDefault().country)
    }

    /** Sample forecast shown as a preview, in the currently chosen units. */
    fun getPreviewItems(): List<ForecastAdapter.Item> {
        // The sample temperatures are in Celsius and converted only for imperial, e.g. 28 becomes
        // 82.4 and is shown as "82°".
        val metric = usesMetricUnits()
        return listOf(
            28.0F to "clear-day",
            16.0F to "rain",
            12.0F to "wind",
            22.0F to "clear-night",
            26.0F to "partly-cloudy-day",
            -2.0F to "snow",
            10.0F to "partly-cloudy-night",
            18.0F to "cloudy",
            0.0F to "sleet",
            3.0F to "fog"
        ).map { (temperature, icon) ->
            val value = if (metric) temperature else celsiusToFahrenheit(temperature)
            ForecastAdapter.Item(formatTemperature(value), getIconRes(icon))
        }
    }

    private fun getContext(): Context = app.context()

    private fun getPreferences(): SharedPreferences = app.sharedPreferences()

    fun requestCurrentLocation(activity: Activity, promptToResolve: Boolean = true) {
        // The flow first checks that the device's location settings satisfy the shared request;
        // only then is a location read.
        val locationProvider = LocationServices.getFusedLocationProviderClient(activity)
        val request = LocationUtils.createLocationRequest()
        val client: SettingsClient = LocationServices.getSettingsClient(activity)
        val builder = LocationSettingsRequest.Builder()
        builder.addLocationRequest(request)
        val task: Task<LocationSettingsResponse> = client.checkLocationSettings(builder.build())
        task.addOnSuccessListener {
            // On success a coroutine fetches one current location. A null result shows the
            // unavailable notice and leaves the stored location unchanged.
            app.launch {
                val location = LocationUtils.getCurrentLocation(locationProvider, request)
                if (location == null) {
                    LocationNotice.showUnavailable(getContext())
                    return@launch
                }
                applyCurrentLocation(location)
            }
        }
        // The failure listener is bound to the activity. It clears the stored location before
        // anything else, so a failed settings check never leaves old coordinates in place.
        task.addOnFailureListener(activity) { exception: Exception ->
            clearLocation()
            if (exception is ResolvableApiException) {
                if (promptToResolve) {
                    try {
                        // The resolution prompt is started with request code 5403, and only when
                        // promptToResolve is true. A SendIntentException is ignored.
                        exception.startResolutionForResult(activity, 5403)
                    } catch (e: IntentSender.SendIntentException) {
                        // The resolution could not be started; nothing else to do.
                    }
                }
            } else {
                // Non-resolvable failures only show the unavailable notice.
                LocationNotice.showUnavailable(getContext())
            }
        }
    }

    companion object {

        /** Rounds a 0..1 probability to tens of percent; values below 25% are not shown. */
        fun formatProbability(probability: Float): String? {
            // Rounds to the nearest tenth before scaling, e.g. 0.23 gives 2.3, then 2, then 20,
            // which returns null, while 0.27 gives "30%". The smallest value shown is therefore
            // 30%.
            val percent = (probability * 10).roundToInt() * 10
            return if (percent < 25) null else "$percent%"
        }

        /**
         * For example, 0 gives 32 and -2 gives 28.4.
         */
        fun celsiusToFahrenheit(celsius: Float): Float = celsius * 1.8F + 32.0F

        fun getIconRes(icon: String): Int {
            when (icon) {
                "partly-cloudy-night" -> return R.drawable.ic_weather_partly_cloudy_night
                "cloudy" -> return R.drawable.ic_weather_cloudy
                "clear-day" -> return R.drawable.ic_weather_clear
                "fog" -> return R.drawable.ic_weather_fog
                "rain" -> return R.drawable.ic_rain
                "snow" -> return R.drawable.ic_weather_snow
                "wind" -> return R.drawable.ic_weather_windy
                "sleet" -> return R.drawable.ic_weather_sleet
                "clear-night" -> return R.drawable.ic_weather_clear_night
                "partly-cloudy-day" -> return R.drawable.ic_weather_partly_cloudy
            }
            // An unknown icon name is reported and -1 is returned instead of throwing.
            SwitchCaseException(icon).report()
            return -1
        }

        /**
         * Rounds to the nearest whole degree and appends the degree sign, e.g. 82.4 gives "82°".
         */
        fun formatTemperature(temperature: Float): String = "${temperature.roundToInt()}\u00b0"

        /**
         * Picks the light or dark weather style to match the current theme.
         */
        fun getThemeRes(context: Context): Int =
            if (ThemeManager.isLightTheme(context)) R.style.weatherLight else R.style.weatherDark

        /**
         * Only partly-cloudy-night is swapped, to the clear-day icon; every other name resolves as
         * in getIconRes.
         */
        fun getAlternateIconRes(icon: String): Int =
            if (icon == "partly-cloudy-night") getIconRes("clear-day") else getIconRes(icon)
    }
}
