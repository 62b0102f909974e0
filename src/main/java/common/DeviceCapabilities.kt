package common

import android.os.Build

/**
 * Tells whether the device runs at least a given API level; the level is read at each call.
 */
class DeviceCapabilities {

    fun isAtLeastApi17(): Boolean = isAtLeast(17)

    fun isAtLeastApi18(): Boolean = isAtLeast(18)

    fun isAtLeastApi24(): Boolean = isAtLeast(24)

    fun isAtLeastApi26(): Boolean = isAtLeast(26)

    fun isAtLeastApi29(): Boolean = isAtLeast(29)

    fun isAtLeastApi30(): Boolean = isAtLeast(30)

    private fun isAtLeast(apiLevel: Int): Boolean = Build.VERSION.SDK_INT >= apiLevel
}
