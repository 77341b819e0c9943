package app.purchase

import android.content.Context

/**
 * Values the app's server may set (only_show_sub_plan, min_version, blacklisted_versions,
 * external_download_link, promo_end_time), kept in the "remote_config" preferences. A value
 * never set is null, so the callers' defaults apply.
 */
class RemoteConfig(context: Context) {
    private val values = context.getSharedPreferences("remote_config", Context.MODE_PRIVATE)

    fun getBoolean(key: String): Boolean? = if (values.contains(key)) values.getBoolean(key, false) else null
    fun getString(key: String): String? = values.getString(key, null)
    fun getLong(key: String): Long? = if (values.contains(key)) values.getLong(key, 0L) else null
}
