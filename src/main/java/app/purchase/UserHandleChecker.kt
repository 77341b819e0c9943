package app.purchase

import android.content.Context
import android.os.Process
import android.os.UserHandle
import android.os.UserManager

/** Tells the own user from the other profiles, and gives each user's serial number. */
class UserHandleChecker(context: Context) {
    private val userManager = context.getSystemService(UserManager::class.java)

    fun isCurrentUser(user: UserHandle) = user == Process.myUserHandle()

    /** The own user's icons get no profile badge. */
    fun isExcluded(user: UserHandle) = isCurrentUser(user)

    fun serialOf(user: UserHandle) = userManager.getSerialNumberForUser(user)

    fun userOf(serial: Long): UserHandle? = userManager.getUserForSerialNumber(serial)
}
