/*
 * Tests TelephonyInfoSelector and the TelephonyInfo it creates on a simulated phone. Setup grants
 * both permissions and gives the base manager operator "00100". It registers subscriptions 1 and 2
 * with their own managers, whose operators are "00101" and "00102", and activates both. It then
 * builds the library objects and the slots sorted by id. Each test changes shadow state
 * (permissions, active subscriptions, network info, SDK level) and reads back through the selector
 * or through a TelephonyInfo built on the first slot. Denying a permission after an info object is
 * built changes its answers, so its getters check permissions at each call.
 */
package app.telephony

import android.Manifest
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Build
import android.telephony.AccessNetworkConstants
import android.telephony.CellLocation
import android.telephony.NetworkRegistrationInfo
import android.telephony.ServiceState
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.telephony.cdma.CdmaCellLocation
import android.telephony.gsm.GsmCellLocation
import common.BuildInfo
import common.DeviceCapabilities
import common.SdkVersionChecker
import common.reporting.ErrorReporter
import core.network.NetworkTypeResolver
import core.permissions.PermissionChecker
import core.subscription.SubscriptionInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.CellIdentityGsmBuilder
import org.robolectric.shadows.CellIdentityLteBuilder
import org.robolectric.shadows.CellInfoGsmBuilder
import org.robolectric.shadows.CellInfoLteBuilder
import org.robolectric.shadows.CellSignalStrengthLteBuilder
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class TelephonyInfoTest {

    /**
     * JUnit builds a new instance for each test, so these fields and the managers below start
     * fresh every time.
     */
    private val application = RuntimeEnvironment.getApplication()
    private val baseManager = application.getSystemService(TelephonyManager::class.java)
    private val subscriptionManager = application.getSystemService(SubscriptionManager::class.java)
    private val connectivityManager = application.getSystemService(ConnectivityManager::class.java)
    /**
     * The distinct operator codes let a test tell which manager a reading came from.
     */
    private val first = newManager("00101")
    private val second = newManager("00102")
    private lateinit var slots: List<SubscriptionSlot>
    private lateinit var selector: TelephonyInfoSelector

    @Before
    fun joinTheLibrary() {
        // Both permissions are granted before the library objects are built, and individual tests
        // deny them later to reach the permission-dependent paths.
        shadowOf(application).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION)
        // The base manager's own operator marks a reading that fell back to it rather than to a
        // subscription's manager.
        shadowOf(baseManager).setNetworkOperator("00100")
        shadowOf(baseManager).setTelephonyManagerForSubscriptionId(1, first)
        shadowOf(baseManager).setTelephonyManagerForSubscriptionId(2, second)
        activate(1, 2)

        val permissions = PermissionChecker(application)
        val subscriptionInfo = SubscriptionInfo(subscriptionManager)
        val map = TelephonyManagerMap(
            baseManager, subscriptionInfo, permissions, SdkVersionChecker(),
            SubscriptionManager.getDefaultSubscriptionId()
        )
        // Sorting by subscription id makes slots[0] belong to first (id 1) and slots[1] to second
        // (id 2), and the tests index on this. Each slot keeps the service state read at this
        // moment.
        slots = map.getTelephonyManagers().toSortedMap().values.map { SubscriptionSlot(it, it.serviceState) }
        selector = TelephonyInfoSelector(
            DeviceCapabilities(), BuildInfo(), permissions, map, subscriptionInfo, slots,
            NetworkTypeResolver(connectivityManager), ErrorReporter()
        )
    }

    @Test
    fun activeInfoReadsTheActiveSubscription() {
        // With only subscription 2 active, the reading comes from second's manager.
        activate(2)
        assertEquals("00102", selector.getActiveTelephonyInfo().getNetworkOperator())

        // With no active subscription, the reading falls back to the base manager's "00100".
        activate()
        assertEquals("00100", selector.getActiveTelephonyInfo().getNetworkOperator())
    }

    @Test
    fun selectPicksTheSlotOnTheSameNetworkElseTheFirst() {
        // second's operator "00102" matches slots[1]. The base manager's "00100" matches no slot,
        // and a null manager matches none either, so both give the first slot.
        assertSame(slots[1], selector.selectTelephonyInfo(second, slots))
        assertSame(slots[0], selector.selectTelephonyInfo(baseManager, slots))
        assertSame(slots[0], selector.selectTelephonyInfo(null, slots))
    }

    @Test
    fun networkTypeFollowsThePhoneStatePermission() {
        shadowOf(first).setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE)
        shadowOf(first).setNetworkType(TelephonyManager.NETWORK_TYPE_UMTS)
        // While READ_PHONE_STATE is held, the data network type (LTE) wins over the network type
        // (UMTS).
        assertEquals(TelephonyManager.NETWORK_TYPE_LTE, info(first).getNetworkType())

        shadowOf(application).denyPermissions(Manifest.permission.READ_PHONE_STATE)
        shadowOf(connectivityManager).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE))
        // Without the permission, the type comes from the active connection. network() always
        // gives subtype HSPA, so a mobile connection yields HSPA and the voice type becomes null.
        assertEquals(TelephonyManager.NETWORK_TYPE_HSPA, info(first).getNetworkType())
        assertNull(info(first).getVoiceNetworkType())

        shadowOf(connectivityManager).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI))
        // A non-mobile connection makes NetworkTypeResolver return NETWORK_TYPE_UNKNOWN.
        assertEquals(TelephonyManager.NETWORK_TYPE_UNKNOWN, info(first).getNetworkType())
    }

    @Test
    fun readingsComeFromTheManagerAndTheSlot() {
        shadowOf(first).apply {
            setSimOperator("00101")
            setSimOperatorName("First")
            setIsNetworkRoaming(true)
            setPhoneType(TelephonyManager.PHONE_TYPE_GSM)
            setDataState(TelephonyManager.DATA_CONNECTED)
            setDataActivity(TelephonyManager.DATA_ACTIVITY_INOUT)
            setActiveModemCount(2)
        }
        val registration = NetworkRegistrationInfo.Builder()
            .setDomain(NetworkRegistrationInfo.DOMAIN_PS)
            .setTransportType(AccessNetworkConstants.TRANSPORT_TYPE_WWAN)
            .setAccessNetworkTechnology(TelephonyManager.NETWORK_TYPE_LTE)
            .build()
        val serviceState = ServiceState().apply { addNetworkRegistrationInfo(registration) }
        // The slot is passed explicitly, so the registration list comes from the service state
        // built just above, not from slots[0].
        val info = selector.createTelephonyInfo(first, SubscriptionSlot(first, serviceState))

        assertEquals("00101", info.getNetworkOperator())
        assertEquals("00101", info.getSimOperator())
        assertEquals("First", info.getSimOperatorName())
        assertTrue(info.isNetworkRoaming())
        // The phone type constant is reported by its name.
        assertEquals("GSM", info.getPhoneTypeName())
        assertEquals(TelephonyManager.DATA_CONNECTED, info.getDataState())
        assertEquals(TelephonyManager.DATA_ACTIVITY_INOUT, info.getDataActivity())
        assertEquals(2, info.getActiveModemCount())
        assertEquals(2, info.getSupportedModemCount())
        assertEquals(listOf(registration), info.getNetworkRegistrationInfos())
    }

    @Test
    fun registeredCellsNeedTheLocationPermission() {
        // One unregistered LTE cell (ci 1) sits beside registered LTE (ci 2, rsrp -90) and GSM
        // (cid 3) cells.
        val neighbour = CellInfoLteBuilder.newBuilder().setRegistered(false)
            .setCellIdentity(CellIdentityLteBuilder.newBuilder().setCi(1).build()).build()
        val lte = CellInfoLteBuilder.newBuilder().setRegistered(true)
            .setCellIdentity(CellIdentityLteBuilder.newBuilder().setCi(2).build())
            .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-90).build()).build()
        val gsm = CellInfoGsmBuilder.newBuilder().setRegistered(true)
            .setCellIdentity(CellIdentityGsmBuilder.newBuilder().setCid(3).build()).build()
        shadowOf(first).setAllCellInfo(listOf(neighbour, lte, gsm))
        val info = info(first)
        val cells = info.getAllCellInfos()

        // The registered LTE cell is picked, giving ci 2 rather than the neighbour's 1.
        assertEquals(2, info.getCellIdentityLte(cells)?.ci)
        assertEquals(-90, info.getCellSignalStrengthLte(cells)?.rsrp)
        assertEquals(3, info.getCellIdentityGsm(cells)?.cid)

        val gsmLocation = GsmCellLocation().apply { setLacAndCid(4, 5) }
        shadowOf(first).setCellLocation(gsmLocation)
        assertSame(gsmLocation, info.getGsmCellLocation(first))
        // The manager's location is a GSM one, so the CDMA getter gives null.
        assertNull(info.getCdmaCellLocation(first))
        val cdmaLocation = CdmaCellLocation()
        shadowOf(second).setCellLocation(cdmaLocation)
        assertSame(cdmaLocation, info.getCdmaCellLocation(second))

        shadowOf(application).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The info built earlier now returns an empty cell list and null locations once the
        // location permission is denied.
        assertTrue(info.getAllCellInfos().isEmpty())
        assertNull(info.getGsmCellLocation(first))
        assertNull(info.getCdmaCellLocation(second))
        // This manager throws SecurityException from getCellLocation, and both location getters
        // return null instead of letting it through.
        val guarded = object : TelephonyManager(application) {
            override fun getCellLocation(): CellLocation = throw SecurityException("location permission")
        }
        assertNull(info.getGsmCellLocation(guarded))
        assertNull(info.getCdmaCellLocation(guarded))
    }

    @Test
    fun deviceIdIsTheImeiOrMeidBelowApi29Only() {
        shadowOf(first).setImei("imei")
        shadowOf(first).setMeid("meid")
        shadowOf(first).setPhoneType(TelephonyManager.PHONE_TYPE_GSM)
        // At the runner's default SDK level the id is null, and the test name ties this to API 29
        // and above.
        assertNull(info(first).getDeviceId())

        // The level is saved so the finally block can restore it even when an assertion fails.
        // Without the restore, later tests would see level 26.
        val sdk = Build.VERSION.SDK_INT
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 26)
        try {
            assertEquals("imei", info(first).getDeviceId())
            shadowOf(first).setPhoneType(TelephonyManager.PHONE_TYPE_CDMA)
            // A CDMA phone type switches the device id from IMEI to MEID.
            assertEquals("meid", info(first).getDeviceId())
            shadowOf(application).denyPermissions(Manifest.permission.READ_PHONE_STATE)
            // Even below API 29, the id is null without READ_PHONE_STATE.
            assertNull(info(first).getDeviceId())
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    @Test
    fun sameNetworkUntilTheOperatorDiffers() {
        assertTrue(info(first).isSameNetworkAs(info(first)))
        shadowOf(second).setNetworkOperator("00101")
        // Sameness follows the operator code: giving second "00101" makes it match first, and
        // "00102" below makes it differ.
        assertTrue(info(first).isSameNetworkAs(info(second)))
        shadowOf(second).setNetworkOperator("00102")
        assertFalse(info(first).isSameNetworkAs(info(second)))
    }

    /**
     * Every info built here uses slots[0], whichever manager is passed, so service-state readings
     * come from subscription 1's slot.
     */
    private fun info(manager: TelephonyManager) = selector.createTelephonyInfo(manager, slots[0])

    /**
     * Replaces the whole active list, so calling it with no ids leaves no subscription active.
     */
    private fun activate(vararg ids: Int) {
        shadowOf(subscriptionManager).setActiveSubscriptionInfos(
            *ids.map { SubscriptionInfoBuilder.newBuilder().setId(it).buildSubscriptionInfo() }.toTypedArray()
        )
    }

    /**
     * Builds a connected, available network of the given type whose subtype is always HSPA.
     */
    private fun network(type: Int): NetworkInfo = ShadowNetworkInfo.newInstance(
        NetworkInfo.DetailedState.CONNECTED, type, TelephonyManager.NETWORK_TYPE_HSPA, true, NetworkInfo.State.CONNECTED
    )

    /**
     * Shadow.newInstanceOf makes a manager without a real system service behind it, and the
     * operator code lets tests tell the instances apart.
     */
    private fun newManager(operator: String): TelephonyManager =
        Shadow.newInstanceOf(TelephonyManager::class.java).also { shadowOf(it).setNetworkOperator(operator) }
}
