package dralalio.launcher.notification

import android.content.Context
import android.text.format.DateUtils

/** The time left until [endTime], e.g. "in 2 days". */
class TimeUntilText(context: Context, endTime: Long) {
    val text: CharSequence = DateUtils.getRelativeTimeSpanString(endTime, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS)
}
