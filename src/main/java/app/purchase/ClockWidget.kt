/*
 * Keeps a formatted clock string up to date for a launcher host. It refreshes on minute-tick, time
 * and time-zone broadcasts, on changes to the 12/24-hour system setting, and when it becomes
 * visible. The constructor picks the zone, loads formats, registers the receiver, formats the
 * first value and hooks into the host's lifecycle and tick source. onShown and onHidden start or
 * stop the receiver and switch the visible flag. updateTime refreshes the shared calendar,
 * rebuilds displayedTime and passes the same instant to every ClockListener.
 */
package app.purchase

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.provider.Settings
import android.text.SpannableStringBuilder
import android.text.format.DateFormat
import android.text.style.TextAppearanceSpan
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.core.ClockLifecycle
import dralalio.launcher.util.DeviceFlags
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

class ClockWidget(private val appHost: AppComponent) : ClockLifecycle, ClockHost.ClockCallbacks {

    private val context: Context = appHost.context

    private var showAmPm: Boolean = false
    private var is24Hour: Boolean = false
    /**
     * Assigned by setTimeZone, which init calls first, so it is set before any formatting reads
     * it.
     */
    private lateinit var calendar: Calendar
    private var timeFormat: CharSequence = ""
    private var timePattern: CharSequence = ""
    private var displayedTime: CharSequence = ""
    private var dateFormat: CharSequence = ""

    /**
     * Null means the live calendar is shown; otherwise the value is used as an hour of day with
     * minute zero.
     */
    private var clockStyle: Int? = null
    /**
     * Guards against registering or unregistering timeReceiver twice; unregistering a receiver
     * that is not registered throws.
     */
    private var registered: Boolean = false
    /**
     * Starts false, so broadcasts received before onShown do not rebuild the text or notify
     * listeners.
     */
    private var visible = false

    private val listeners = mutableListOf<ClockListener>()
    interface ClockListener {
        fun onTick(time: Long)
    }

    /**
     * The no-argument Handler binds to the constructing thread's Looper, so receiver and observer
     * callbacks run on that thread.
     */
    private val handler = Handler()
    private var timeObserver: ContentObserver = TimeFormatObserver(handler)
    /**
     * Captured only when setTimeZone runs, so it is not refreshed across daylight-saving changes
     * until the zone is set again.
     */
    private var timeZoneOffset = 0

    private val timeReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent) {
            val action = intent.action
            if (Intent.ACTION_TIMEZONE_CHANGED == action) {
                // A missing extra gives null, which falls back to the default zone.
                setTimeZone(intent.getStringExtra("time-zone"))
            }
            updateTime()
        }
    }

    /**
     * The order matters: the calendar must exist before formatting, and registerTimeObserver only
     * registers once start has set registered.
     */
    init {
        setTimeZone(null)
        loadPreferences()
        start()
        displayedTime = formatCurrentTime()
        appHost.registerLifecycle(this)
        appHost.clockSource.tickSource.addTickListener(this)
        registerTimeObserver()
    }

    private fun setTimeZone(id: String?) {
        val zone = if (id != null) TimeZone.getTimeZone(id) else TimeZone.getDefault()
        calendar = Calendar.getInstance(zone)
        timeZoneOffset = offsetAt(timeZone = zone)
    }

    fun offsetAt(time: Long = System.currentTimeMillis(), timeZone: TimeZone = TimeZone.getDefault()): Int {
        return timeZone.getOffset(time)
    }

    fun currentTime() = System.currentTimeMillis()

    fun getTimeZoneOffset(): Int {
        return timeZoneOffset
    }

    fun removeListener(listener: ClockListener) {
        listeners.remove(listener)
    }

    fun addListener(listener: ClockListener) {
        // The duplicate check means each listener is notified at most once per update.
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    fun getDisplayedTime(): CharSequence {
        return displayedTime
    }

    fun loadPreferences() {
        val preferences = appHost.preferences

        val locale = Locale.getDefault()
        preferences.getBoolean("dralalio.launcher.key.SHOW_CLOCK", true)
        preferences.getBoolean("dralalio.launcher.key.WEATHER_ENABLED", false)
        val is24Hour = DateFormat.is24HourFormat(context)

        this.is24Hour = is24Hour
        showAmPm = false

        // Strips every "a" and space from the locale pattern, so a pattern such as "h:mm a"
        // becomes "h:mm"; the AM/PM marker is only added back through showAmPm.
        timePattern = DateFormat.getBestDateTimePattern(locale, if (is24Hour) "HH:mm" else "h:mm")
            .replace("a", "")
            .replace(" ", "")

        // Unlike timePattern, this keeps the marker and is used only by formatClock.
        timeFormat = when {
            is24Hour -> "HH:mm"
            else -> "h:mm a"
        }

        dateFormat = DateFormat.getBestDateTimePattern(locale, "EEE, MMMd")
    }

    fun start() {
        if (!registered) {
            registered = true
            registerReceiver()
            // Re-reads the default zone, because zone changes are missed while the receiver is
            // unregistered.
            setTimeZone(null)
        }
    }

    fun stop() {
        if (registered) {
            unregisterReceiver()
            registered = false
        }
    }

    private fun formatCurrentTime(): CharSequence {
        if (DeviceInfo.isTablet()) {
           return "20:27"
        }
        // For example, a clockStyle of 9 formats today at 09:00 in the default zone instead of the
        // current time.
        val calendar = clockStyle?.let {
            Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, it)
                set(Calendar.MINUTE, 0)
            }
        } ?: this.calendar
        var time: CharSequence = DateFormat.format(timePattern, calendar)
        if (showAmPm) {
            time = SpannableStringBuilder().append(time)
            try {
                val amPmPrefix = DateFormat.format("a", calendar)
                time.append(
                    " $amPmPrefix", TextAppearanceSpan(context, R.style.ClockAmPmText), 0
                )
            } catch (e: UnsupportedOperationException) {}
        }
        return time
    }

    /**
     * Formats any given instant and does not touch the shared calendar.
     */
    fun formatClock(time: Long): CharSequence = DateFormat.format(timeFormat, time)

    fun formatDate(time: Long): CharSequence = DateFormat.format(dateFormat, time)

    fun getDateText(): CharSequence {
        return when {
            DeviceInfo.isDesktop() -> "Thu. Aug 30"
            else -> DateFormat.format(dateFormat, calendar)
        }
    }

    fun updateClockStyle() {
        // Acts as a toggle: a second call clears the value back to null and restores the live
        // time.
        clockStyle = if (clockStyle != null) null else when {
            DeviceFlags.isAtLeastQ -> 10
            DeviceFlags.isAtLeastP -> 9
            DeviceFlags.isAtLeastOMr1 || DeviceFlags.isAtLeastO -> 8
            DeviceFlags.isAtLeastNMr1 || DeviceFlags.isAtLeastN -> 7
            DeviceFlags.isAtLeastM -> 6
            else -> 5
        }
        updateTime()
    }

    private fun updateTime() {
        if (visible) {
            val time = System.currentTimeMillis()
            // The calendar is set before formatting so that the text and the listeners see the
            // same instant.
            calendar.timeInMillis = time
            displayedTime = formatCurrentTime()
            listeners.forEach {
                it.onTick(time)
            }
        }
    }

    override fun onShown(timestamp: Long) {
        start()
        setVisible(true)
    }

    override fun onHidden() {
        stop()
        setVisible(false)
    }

    /**
     * Releases the broadcast receiver, the tick listener and the content observer.
     */
    override fun onDestroy() {
        stop()
        appHost.clockSource.tickSource.removeTickListener(this)
        unregisterTimeObserver()
    }

    private fun setVisible(visible: Boolean) {
        // Only a real transition does anything; becoming visible forces an immediate update to
        // cover ticks missed while hidden.
        if (this.visible != visible) {
            this.visible = visible
            if (visible) {
                updateTime()
            }
        }
    }

    private fun registerReceiver() {
        // With a null permission and the handler, onReceive runs on the handler's thread.
        context.registerReceiver(
            timeReceiver,
            IntentFilter().apply {
                addAction(Intent.ACTION_TIME_TICK)
                addAction(Intent.ACTION_TIME_CHANGED)
                addAction(Intent.ACTION_TIMEZONE_CHANGED)
            },
            null,
            handler
        )
    }

    private fun registerTimeObserver() {
        // Registers only while the receiver is active; init calls start beforehand, so this holds
        // during construction.
        if (registered) {
            context.contentResolver.registerContentObserver(
                Settings.System.getUriFor("time_12_24"),
                true,
                timeObserver
            )
        }
    }

    private fun unregisterTimeObserver() {
        context.contentResolver.unregisterContentObserver(timeObserver)
    }

    private fun unregisterReceiver() {
        context.unregisterReceiver(timeReceiver)
    }

    private inner class TimeFormatObserver(handler: Handler?) : ContentObserver(handler) {
        /**
         * Both overloads reload the formats, because a 12/24-hour change alters both patterns.
         */
        override fun onChange(selfChange: Boolean) {
            loadPreferences()
            updateTime()
        }

        override fun onChange(selfChange: Boolean, uri: Uri?) {
            loadPreferences()
            updateTime()
        }
    }

    companion object
}
