package core.network

import android.annotation.SuppressLint
import android.net.ConnectivityManager
import android.telephony.TelephonyManager

class NetworkTypeResolver(private val connectivityManager: ConnectivityManager?) {

    /**
     * The subtype of the active network when it is a mobile one, which is one of TelephonyManager's
     * NETWORK_TYPE_ values; else NETWORK_TYPE_UNKNOWN.
     */
    @Suppress("DEPRECATION")
    @SuppressLint("MissingPermission")
    fun resolveNetworkType(): Int {
        // A null manager or no active network gives null here, which fails the TYPE_MOBILE check
        // and yields NETWORK_TYPE_UNKNOWN.
        val networkInfo = connectivityManager?.activeNetworkInfo
        return if (networkInfo?.type == ConnectivityManager.TYPE_MOBILE) {
            networkInfo.subtype
        } else {
            TelephonyManager.NETWORK_TYPE_UNKNOWN
        }
    }
}
