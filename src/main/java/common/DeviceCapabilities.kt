package common

import android.os.Build

/**
 * Tells whether the device runs at least a given API level; the level is read at each call.
 */
class DeviceCapabilities {

    fun isAtLeastApi17(): Boolean = isAtLeast(Build.VERSION_CODES.JELLY_BEAN_MR1)

    fun isAtLeastApi18(): Boolean = isAtLeast(Build.VERSION_CODES.JELLY_BEAN_MR2)

    fun isAtLeastApi24(): Boolean = isAtLeast(Build.VERSION_CODES.N)

    fun isAtLeastApi26(): Boolean = isAtLeast(Build.VERSION_CODES.O)

    fun isAtLeastApi29(): Boolean = isAtLeast(Build.VERSION_CODES.Q)

    fun isAtLeastApi30(): Boolean = isAtLeast(Build.VERSION_CODES.R)

    /**
     * Compares against the running level; on API 26, isAtLeastApi24 and isAtLeastApi26 are true
     * and isAtLeastApi29 is false.
     */
    private fun isAtLeast(apiLevel: Int): Boolean = Build.VERSION.SDK_INT >= apiLevel
}
