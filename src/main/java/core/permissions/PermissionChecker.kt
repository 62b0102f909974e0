/*
 * Answers whether the app holds the phone-state or fine-location permission. It asks the Context
 * on every call, so grants or denials made later show up in the next answer.
 */
package core.permissions

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager

class PermissionChecker(private val context: Context) {

    fun hasReadPhoneStatePermission(): Boolean? = isGranted(Manifest.permission.READ_PHONE_STATE)

    fun hasLocationPermission(): Boolean = isGranted(Manifest.permission.ACCESS_FINE_LOCATION)

    private fun isGranted(permission: String): Boolean =
        context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
}
