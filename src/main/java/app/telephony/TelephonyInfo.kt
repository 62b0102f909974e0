/*
 * Wraps one possibly null TelephonyManager and one possibly null subscription slot, reading
 * network, cell, SIM and device values. Each read is gated on API level through DeviceCapabilities
 * and, where needed, on phone-state or location permission. When the manager is absent, the API is
 * too low or permission is missing, a read falls back to an UNKNOWN constant, null or an empty
 * list. The cell getters take the list from getAllCellInfos and pick the first registered cell of
 * one radio kind. isSameNetworkAs compares two instances field by field, which
 * TelephonyInfoSelector uses to match a manager to a slot.
 */
package app.telephony

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.os.Build
import android.telephony.CellIdentityCdma
import android.telephony.CellIdentityGsm
import android.telephony.CellIdentityLte
import android.telephony.CellIdentityWcdma
import android.telephony.CellInfo
import android.telephony.CellInfoCdma
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.CellInfoWcdma
import android.telephony.CellSignalStrengthCdma
import android.telephony.CellSignalStrengthGsm
import android.telephony.CellSignalStrengthLte
import android.telephony.CellSignalStrengthWcdma
import android.telephony.NetworkRegistrationInfo
import android.telephony.TelephonyManager
import android.telephony.cdma.CdmaCellLocation
import android.telephony.gsm.GsmCellLocation
import common.BuildInfo
import common.DeviceCapabilities
import common.reporting.ErrorReporter
import core.subscription.SubscriptionInfo
import core.permissions.PermissionChecker
import core.network.NetworkTypeResolver
import java.util.regex.Pattern

class TelephonyInfo(
    private val capabilities: DeviceCapabilities,
    private val buildInfo: BuildInfo,
    private val telephonyManager: TelephonyManager?,
    private val permissions: PermissionChecker,
    private val subscriptionInfo: SubscriptionInfo,
    private val errorReporter: ErrorReporter,
    private val subscriptionSlot: SubscriptionSlot?,
    private val networkTypeResolver: NetworkTypeResolver
) {

    /**
     * A null manager reports DATA_ACTIVITY_NONE rather than an unknown value.
     */
    fun getDataActivity(): Int = telephonyManager?.dataActivity ?: TelephonyManager.DATA_ACTIVITY_NONE

    @SuppressLint("NewApi", "MissingPermission")
    fun getDataNetworkType(): Int {
        // hasReadPhoneStatePermission returns a nullable Boolean. With != false, a null answer is
        // treated as granted, so only an explicit false blocks the read.
        return if (permissions.hasReadPhoneStatePermission() != false && capabilities.isAtLeastApi24()) {
            telephonyManager?.dataNetworkType ?: TelephonyManager.NETWORK_TYPE_UNKNOWN
        } else {
            TelephonyManager.NETWORK_TYPE_UNKNOWN
        }
    }

    fun getDataState(): Int {
        // Only SecurityException is caught. It is reported, and the method then falls through to
        // DATA_UNKNOWN, the same value a null manager gives.
        try {
            return telephonyManager?.dataState ?: TelephonyManager.DATA_UNKNOWN
        } catch (e: SecurityException) {
            errorReporter.report(e)
        }

        return TelephonyManager.DATA_UNKNOWN
    }

    @SuppressLint("MissingPermission", "NewApi")
    fun getNetworkType(): Int {
        // A null permission answer counts as granted, in line with the != false checks in the
        // other getters.
        val hasPermission = permissions.hasReadPhoneStatePermission() ?: true

        return when {
            // Branches are tried in order. API 30 without permission goes to the resolver, and API
            // 30 with permission reads dataNetworkType. API 29 with permission, or API 28, falls
            // to networkType.
            buildInfo.getSdkVersion() >= Build.VERSION_CODES.Q && capabilities.isAtLeastApi29() && !hasPermission -> {
                // Without the phone state permission the type comes from the resolver
                networkTypeResolver.resolveNetworkType()
            }
            capabilities.isAtLeastApi30() && hasPermission -> {
                telephonyManager?.dataNetworkType ?: TelephonyManager.NETWORK_TYPE_UNKNOWN
            }
            else -> {
                telephonyManager?.networkType ?: TelephonyManager.NETWORK_TYPE_UNKNOWN
            }
        }
    }

    @SuppressLint("MissingPermission")
    @TargetApi(Build.VERSION_CODES.N)
    fun getVoiceNetworkType(): Int? {
        // Unlike getDataNetworkType, a blocked read gives null rather than NETWORK_TYPE_UNKNOWN,
        // and so does a null manager.
        return if (permissions.hasReadPhoneStatePermission() != false && capabilities.isAtLeastApi24()) {
            telephonyManager?.voiceNetworkType
        } else {
            null
        }
    }

    @SuppressLint("MissingPermission")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    fun getAllCellInfos(): List<CellInfo>  {
        // Needs both API 17 and location permission. Otherwise, or with a null manager or a null
        // list, the result is empty.
        return if (capabilities.isAtLeastApi17() && permissions.hasLocationPermission()) {
            telephonyManager?.allCellInfo ?: emptyList()
        } else {
            emptyList()
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    fun getCellIdentityLte(allCellInfo: List<CellInfo>): CellIdentityLte? {
        // Scans in list order and returns the first registered LTE cell, skipping unregistered
        // ones. An empty list or an API below 17 gives null. The other cell getters follow the
        // same pattern for their own radio kind.
        if (capabilities.isAtLeastApi17()) {
            allCellInfo.forEach { cellInfo ->
                if (cellInfo is CellInfoLte && cellInfo.isRegistered) {
                    return cellInfo.getCellIdentity()
                }
            }
        }
        return null
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    fun getCellSignalStrengthLte(allCellInfo: List<CellInfo>): CellSignalStrengthLte? {
        // If more than one LTE cell is registered, only the first one's strength is returned.
        if (capabilities.isAtLeastApi17()) {
            allCellInfo.forEach { cellInfo ->
                if (cellInfo is CellInfoLte && cellInfo.isRegistered) {
                    return cellInfo.getCellSignalStrength()
                }
            }
        }
        return null
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    fun getCellIdentityCdma(allCellInfo: List<CellInfo>): CellIdentityCdma? {
        if (capabilities.isAtLeastApi17()) {
            allCellInfo.forEach { cellInfo ->
                if (cellInfo is CellInfoCdma && cellInfo.isRegistered) {
                    return cellInfo.getCellIdentity()
                }
            }
        }
        return null
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    fun getCellSignalStrengthCdma(allCellInfo: List<CellInfo>): CellSignalStrengthCdma? {
        if (capabilities.isAtLeastApi17()) {
            allCellInfo.forEach { cellInfo ->
                if (cellInfo is CellInfoCdma && cellInfo.isRegistered) {
                    return cellInfo.getCellSignalStrength()
                }
            }
        }
        return null
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    fun getCellIdentityGsm(allCellInfo: List<CellInfo>): CellIdentityGsm? {
        if (capabilities.isAtLeastApi17()) {
            allCellInfo.forEach { cellInfo ->
                if (cellInfo is CellInfoGsm && cellInfo.isRegistered) {
                    return cellInfo.getCellIdentity()
                }
            }
        }
        return null
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    fun getCellIdentityWcdma(allCellInfo: List<CellInfo>): CellIdentityWcdma? {
        // WCDMA cell info is gated on API 18, one level above the other radio kinds.
        if (capabilities.isAtLeastApi18()) {
            allCellInfo.forEach { cellInfo ->
                if (cellInfo is CellInfoWcdma && cellInfo.isRegistered) {
                    return cellInfo.getCellIdentity()
                }
            }
        }
        return null
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    fun getCellSignalStrengthGsm(allCellInfo: List<CellInfo>): CellSignalStrengthGsm? {
        if (capabilities.isAtLeastApi17()) {
            allCellInfo.forEach { cellInfo ->
                if (cellInfo is CellInfoGsm && cellInfo.isRegistered) {
                    return cellInfo.getCellSignalStrength()
                }
            }
        }
        return null
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    fun getCellSignalStrengthWcdma(allCellInfo: List<CellInfo>): CellSignalStrengthWcdma? {
        if (capabilities.isAtLeastApi18()) {
            allCellInfo.forEach { cellInfo ->
                if (cellInfo is CellInfoWcdma && cellInfo.isRegistered) {
                    return cellInfo.getCellSignalStrength()
                }
            }
        }
        return null
    }

    fun getActiveModemCount(): Int? {
        // Both modem counts need API 30. Below that, or with a null manager, the result is null.
        return if (capabilities.isAtLeastApi30()) {
            telephonyManager?.activeModemCount
        } else {
            null
        }
    }

    fun getSupportedModemCount(): Int? {
        return if (capabilities.isAtLeastApi30()) {
            telephonyManager?.supportedModemCount
        } else {
            null
        }
    }

    @SuppressLint("MissingPermission")
    fun getCdmaCellLocation(telephonyManager: TelephonyManager?): CdmaCellLocation? {
        // Reads from the manager passed in, which may differ from this instance's own manager. A
        // null argument gives null.
        val cellLocation = if (permissions.hasLocationPermission()) telephonyManager?.cellLocation else null

        // The location is read only when permission is held, and it is discarded unless it is the
        // CDMA kind.
        return if (cellLocation is CdmaCellLocation) {
            cellLocation
        } else {
            null
        }
    }

    @SuppressLint("MissingPermission")
    fun getGsmCellLocation(telephonyManager: TelephonyManager?): GsmCellLocation? {
        // Works like getCdmaCellLocation but keeps only the GSM kind, so a CDMA or null location
        // gives null.
        val cellLocation = if (permissions.hasLocationPermission()) telephonyManager?.cellLocation else null

        return if (cellLocation is GsmCellLocation) {
            cellLocation
        } else {
            null
        }
    }

    @SuppressLint("MissingPermission", "NewApi", "HardwareIds")
    fun getDeviceId(): String? {
        return when {
            // Order matters here. An explicit permission denial or API 29 and above returns null
            // before the phone type is checked, while a null permission answer passes through.
            // Other phone types, such as SIP or None, and APIs below 26 fall to deviceId.
            permissions.hasReadPhoneStatePermission() == false || capabilities.isAtLeastApi29() -> {
                null
            }
            capabilities.isAtLeastApi26() && getPhoneTypeName() == "CDMA" -> {
                // MEID is the unique ID for a CDMA phone
                telephonyManager?.meid
            }
            capabilities.isAtLeastApi26() && getPhoneTypeName() == "GSM" -> {
                // IMEI is the unique ID for a GSM phone
                telephonyManager?.imei
            }
            else -> {
                telephonyManager?.deviceId
            }
        }
    }

    fun getNetworkRegistrationInfos(): List<NetworkRegistrationInfo> {
        return if (capabilities.isAtLeastApi30()) {
            // Service state comes from the slot, not the manager. A null slot or service state
            // gives an empty list.
            subscriptionSlot?.serviceState?.networkRegistrationInfoList ?: emptyList()
        } else {
            emptyList()
        }
    }

    fun isNetworkRoaming(): Boolean {
        // A null manager counts as not roaming.
        return telephonyManager?.isNetworkRoaming ?: false
    }

    fun getNetworkOperator(): String? {
        return telephonyManager?.networkOperator
    }

    fun getSimOperatorName(): String? {
        return telephonyManager?.simOperatorName
    }

    fun getSimOperator(): String? {
        return telephonyManager?.simOperator
    }

    fun getPhoneTypeName(): String {
        // Known constants map to fixed names, and getDeviceId relies on the exact strings "CDMA"
        // and "GSM". Any other value is rendered as its number. A null manager matches no branch
        // and gives the string "null".
        return when(telephonyManager?.phoneType) {
            TelephonyManager.PHONE_TYPE_CDMA -> {
                "CDMA"
            }
            TelephonyManager.PHONE_TYPE_GSM -> {
                "GSM"
            }
            TelephonyManager.PHONE_TYPE_SIP -> {
                "SIP"
            }
            TelephonyManager.PHONE_TYPE_NONE -> {
                "None"
            }
            else -> {
                telephonyManager?.phoneType.toString()
            }
        }
    }

    fun getServiceStateString(): String? {
        // Null when there is no slot or it has no service state.
        return subscriptionSlot?.serviceState?.toString()
    }

    /**
     * Regular expression for carrier aggregation
     */
    private val carrierAggregationPattern = Pattern.compile("mIsUsingCarrierAggregation\\s*=\\s*(true|false)")

    /**
     * Compares the full set of network, SIM and data readings; all must match. Missing managers
     * compare as equal nulls, or as SIM_STATE_UNKNOWN for the SIM state.
     */
    fun isSameNetworkAs(other: TelephonyInfo): Boolean {
        // Each side runs its own getters, so the same permission and API gates shape both
        // readings. The && chain stops at the first mismatch.
        return getNetworkType() == other.getNetworkType()
                && telephonyManager?.simCountryIso == other.telephonyManager?.simCountryIso
                && getSimOperator() == other.getSimOperator()
                && getSimOperatorName() == other.getSimOperatorName()
                && getDataActivity() == other.getDataActivity()
                && (telephonyManager?.simState ?: TelephonyManager.SIM_STATE_UNKNOWN) ==
                    (other.telephonyManager?.simState ?: TelephonyManager.SIM_STATE_UNKNOWN)
                && getDataState() == other.getDataState()
                && telephonyManager?.networkCountryIso == other.telephonyManager?.networkCountryIso
                && getNetworkOperator() == other.getNetworkOperator()
                && getDataNetworkType() == other.getDataNetworkType()
                && getVoiceNetworkType() == other.getVoiceNetworkType()
    }
}
