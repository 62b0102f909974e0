package app.telephony

import android.telephony.ServiceState
import android.telephony.TelephonyManager

/**
 * One SIM subscription: its own manager and its last known service state.
 */
class SubscriptionSlot(
    val telephonyManager: TelephonyManager?,
    val serviceState: ServiceState?
)
