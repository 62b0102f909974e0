/*
 * Chooses the manager and subscription slot that back a TelephonyInfo. getActiveTelephonyInfo
 * takes the first manager whose subscription id is reported active. It pairs that manager with the
 * slot whose own manager reports the same state, as judged by isSameNetworkAs. If no id is active,
 * the map's base manager is paired with the first slot. Every TelephonyInfo built here shares the
 * selector's capabilities, permissions, resolver and reporter.
 */
package app.telephony

import android.telephony.TelephonyManager
import common.BuildInfo
import common.DeviceCapabilities
import common.reporting.ErrorReporter
import core.subscription.SubscriptionInfo
import core.permissions.PermissionChecker
import core.network.NetworkTypeResolver

/**
 * This object is responsible for selecting the most appropriate telephony information based on
 * various parameters such as device capabilities, build information, permissions, etc.
 */
class TelephonyInfoSelector(
    private val capabilities: DeviceCapabilities,
    private val buildInfo: BuildInfo,
    private val permissions: PermissionChecker,
    private val telephonyManagerMap: TelephonyManagerMap,
    private val subscriptionInfo: SubscriptionInfo,
    private val subscriptionSlots: List<SubscriptionSlot>,
    private val networkTypeResolver: NetworkTypeResolver,
    private val errorReporter: ErrorReporter
) {

    fun getActiveTelephonyInfo(): TelephonyInfo {
        val telephonyManagers = telephonyManagerMap.getTelephonyManagers()

        // The map from TelephonyManagerMap is a HashMap, so with several active ids the winner
        // follows iteration order. A null answer from isActiveSubscription counts as inactive.
        val activeEntry = telephonyManagers.entries.firstOrNull { (subId, _) ->
            subscriptionInfo.isActiveSubscription(subId) == true
        }

        return if (activeEntry != null) {
            val manager = activeEntry.value
            createTelephonyInfo(
                manager,
                selectTelephonyInfo(manager,subscriptionSlots)
            )
        } else {
            getDefaultTelephonyInfo()
        }
    }

    fun getDefaultTelephonyInfo(): TelephonyInfo {
        // first() throws NoSuchElementException on an empty list, so this fallback and the one in
        // selectTelephonyInfo both need at least one slot.
        return createTelephonyInfo(
            telephonyManagerMap.telephonyManager,
            subscriptionSlots.first()
        )
    }

    fun createTelephonyInfo(
        telephonyManager: TelephonyManager?,
        subscriptionSlot: SubscriptionSlot
    ): TelephonyInfo {
        return TelephonyInfo(
            capabilities,
            buildInfo,
            telephonyManager,
            permissions,
            subscriptionInfo,
            errorReporter,
            subscriptionSlot,
            networkTypeResolver
        )
    }

    // Picks the first slot whose own manager reports the same network state as the given manager
    fun selectTelephonyInfo(
        telephonyManager: TelephonyManager?,
        subscriptionSlots: List<SubscriptionSlot>
    ): SubscriptionSlot {
        // Builds two infos per slot, one for the candidate manager and one for the slot's own
        // manager, both tied to that slot. A null candidate manager never matches, because run is
        // skipped and null == true is false, so the first slot is returned.
        return subscriptionSlots.firstOrNull { subscriptionSlot ->
            val thisTelephonyInfo =
                createTelephonyInfo(telephonyManager, subscriptionSlot)
            val subscriptionTelephonyInfo =
                createTelephonyInfo(subscriptionSlot.telephonyManager, subscriptionSlot)

            telephonyManager?.run {
                thisTelephonyInfo.isSameNetworkAs(subscriptionTelephonyInfo)
            }  == true
        } ?: subscriptionSlots.first()
    }
}
