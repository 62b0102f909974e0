/*
 * Reads the device's SDK level anew each time getSdkVersion is called.
 */
package common

import android.os.Build

class BuildInfo {

    fun getSdkVersion(): Int = Build.VERSION.SDK_INT
}
