/*
 * Runs the library end to end on a simulated phone. It grants READ_PHONE_STATE and
 * ACCESS_FINE_LOCATION and registers two active subscriptions, each with its own shadowed
 * TelephonyManager. It then builds the library objects from the Context and prints the active
 * subscription's readings and whether audio and video media can be played. Data passes from the
 * system services through PermissionChecker and SubscriptionInfo into TelephonyManagerMap, and its
 * managers become the SubscriptionSlot list given to TelephonyInfoSelector. All shadow setup must
 * come before getTelephonyManagers is called, because each slot takes its manager's service state
 * at that moment.
 */
import android.Manifest
import android.net.ConnectivityManager
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import app.player.support.PlayerBackendRegistry
import app.player.support.PlayerSupportChecker
import app.telephony.SubscriptionSlot
import app.telephony.TelephonyInfoSelector
import app.telephony.TelephonyManagerMap
import common.BuildInfo
import common.DeviceCapabilities
import common.SdkVersionChecker
import common.reporting.ErrorReporter
import core.media.MediaInfo
import core.network.NetworkTypeResolver
import core.permissions.PermissionChecker
import core.subscription.SubscriptionInfo
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

/**
 * Uses the library as an app would; Robolectric stands in for the phone. Run: mvn -B -Pexample test
 */
@RunWith(RobolectricTestRunner::class)
class TelephonyExample {

    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        val telephonyManager = context.getSystemService(TelephonyManager::class.java)
        val subscriptionManager = context.getSystemService(SubscriptionManager::class.java)

        // The phone: both permissions granted, two active subscriptions, each with its own manager
        shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION)
        // These ids are the keys under which the loop below registers the per-subscription
        // managers.
        shadowOf(subscriptionManager).setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(1).buildSubscriptionInfo(),
            SubscriptionInfoBuilder.newBuilder().setId(2).buildSubscriptionInfo()
        )
        // The operator code is built from the id. Subscription 1 reports "00101" on LTE without
        // roaming, and subscription 2 reports "00102" on NR while roaming.
        listOf(1 to "Example Mobile", 2 to "Other Mobile").forEach { (id, name) ->
            val manager = Shadow.newInstanceOf(TelephonyManager::class.java)
            shadowOf(manager).apply {
                setNetworkOperator("0010$id")
                setSimOperatorName(name)
                setDataNetworkType(if (id == 1) TelephonyManager.NETWORK_TYPE_LTE else TelephonyManager.NETWORK_TYPE_NR)
                setPhoneType(TelephonyManager.PHONE_TYPE_GSM)
                setIsNetworkRoaming(id == 2)
            }
            // After this, the system manager hands out this instance for the given subscription
            // id.
            shadowOf(telephonyManager).setTelephonyManagerForSubscriptionId(id, manager)
        }

        // The app: the library's classes, made from the Context alone
        val permissions = PermissionChecker(context)
        val subscriptionInfo = SubscriptionInfo(subscriptionManager)
        // When the phone-state permission is missing or no subscription is active, the map falls
        // back to one entry under this default id, as TelephonyManagerMapTest shows.
        val telephonyManagerMap = TelephonyManagerMap(
            telephonyManager, subscriptionInfo, permissions, SdkVersionChecker(),
            SubscriptionManager.getDefaultSubscriptionId()
        )
        // Slots follow the map's own iteration order, whereas TelephonyInfoTest sorts them by id
        // first.
        val subscriptionSlots = telephonyManagerMap.getTelephonyManagers().values.map { SubscriptionSlot(it, it.serviceState) }
        val selector = TelephonyInfoSelector(
            DeviceCapabilities(), BuildInfo(), permissions, telephonyManagerMap, subscriptionInfo, subscriptionSlots,
            NetworkTypeResolver(context.getSystemService(ConnectivityManager::class.java)), ErrorReporter()
        )

        val telephonyInfo = selector.getActiveTelephonyInfo()
        println("Network type: ${telephonyInfo.getNetworkType()}")
        println("Network operator: ${telephonyInfo.getNetworkOperator()}")
        println("SIM operator name: ${telephonyInfo.getSimOperatorName()}")
        println("Phone type: ${telephonyInfo.getPhoneTypeName()}")
        println("Roaming: ${telephonyInfo.isNetworkRoaming()}")

        val checker = PlayerSupportChecker(PlayerBackendRegistry())
        // An audio-only media needs no backend, so this prints true, while the video line depends
        // on whether ExoPlayer is on the classpath.
        println("Audio track playable: ${checker.areRequiredClassesPresent(MediaInfo(listOf(MediaInfo.Track("AUDIO"))))}")
        println("Video track playable: ${checker.areRequiredClassesPresent(MediaInfo(listOf(MediaInfo.Track("VIDEO"))))}")
    }
}
