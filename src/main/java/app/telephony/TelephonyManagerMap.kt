/*
 * Builds and caches a map from subscription id to a TelephonyManager scoped to that subscription.
 * If phone-state permission is explicitly denied, or no per-subscription manager could be made,
 * the base manager is stored under defaultSubscriptionId. A null base manager yields an empty map.
 * The first result is kept, so later permission or subscription changes are not picked up.
 */
package app.telephony

import android.os.Build
import android.telephony.TelephonyManager
import common.SdkVersionChecker
import core.subscription.SubscriptionInfo
import core.permissions.PermissionChecker

class TelephonyManagerMap(
    val telephonyManager: TelephonyManager?,
    private val subscriptionInfo: SubscriptionInfo,
    private val permissions: PermissionChecker,
    private val sdkVersionChecker: SdkVersionChecker,
    private val defaultSubscriptionId: Int
) {

    private var subscriptionManagers: Map<Int, TelephonyManager>? = null

    fun getTelephonyManagers(): Map<Int, TelephonyManager> {
        // Once built, the map is returned from the cache on every later call, even when it is
        // empty.
        subscriptionManagers?.let { return it }

        val subscriptionMap = HashMap<Int, TelephonyManager>()

        if (telephonyManager != null) {
            // Only an explicit false skips enumeration, and a null answer is treated as permitted.
            if (permissions.hasReadPhoneStatePermission() == false) {
                subscriptionMap[defaultSubscriptionId] = telephonyManager
            } else {
                subscriptionInfo.getSubscriptionIds().forEach { subscriptionId ->
                    val manager = when {
                        // createForSubscriptionId needs API 24. Below that no manager is made, and
                        // the default-id fallback below applies.
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.N -> telephonyManager.createForSubscriptionId(subscriptionId)
                        else -> null
                    }

                    if (manager != null) {
                        subscriptionMap[subscriptionId] = manager
                    }
                }

                if (subscriptionMap.isEmpty()) {
                    subscriptionMap[defaultSubscriptionId] = telephonyManager
                }
            }
        }

        subscriptionManagers = subscriptionMap
        return subscriptionMap
    }
}
