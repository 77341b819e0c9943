/*
 * Keeps a bit set of onboarding steps already shown and persists it in SharedPreferences. On an
 * emulator the stored value is ignored and the set starts at zero.
 */
package app.purchase

import android.content.SharedPreferences

class OnboardingFlags(private val prefs: SharedPreferences, private val config: BillingConfig) {
    private var flags = if (DeviceInfo.isEmulator()) 0L else prefs.getLong("dralalio.launcher.key.ONBOARDING_FLAGS", 0L)

    fun addFlag(flag: Long) {
        // Writes only when a bit of flag is missing; for example, with flags 5, flag 4 is skipped
        // and flag 2 stores 7.
        if ((flags and flag) != flag) {
            flags = flag or flags
            prefs.edit().putLong("dralalio.launcher.key.ONBOARDING_FLAGS", flags).apply()
        }
    }

    fun shouldShowFlag(flag: Long): Boolean {
        // flags with bit 0 set additionally require config.billing.isProPurchased()
        return (flags and flag) != flag && ((flag and 1L) == 0L || config.billing.isProPurchased())
    }
}
