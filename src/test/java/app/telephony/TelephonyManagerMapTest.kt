/*
 * Tests TelephonyManagerMap.getTelephonyManagers in three cases. With READ_PHONE_STATE and active
 * subscriptions, it maps each id to the manager registered for it. With the permission denied or
 * no active subscription, it yields only DEFAULT_ID mapped to the base manager. With no base
 * manager, it yields an empty map. Each map() call builds a fresh TelephonyManagerMap after the
 * shadow state is set, so changes made between calls take effect.
 */
package app.telephony

import android.Manifest
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import common.SdkVersionChecker
import core.permissions.PermissionChecker
import core.subscription.SubscriptionInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

@RunWith(RobolectricTestRunner::class)
class TelephonyManagerMapTest {

    private val application = RuntimeEnvironment.getApplication()
    private val baseManager = application.getSystemService(TelephonyManager::class.java)
    private val subscriptionManager = application.getSystemService(SubscriptionManager::class.java)

    /**
     * The base defaults to the system manager, and tests pass null to cover having none.
     */
    private fun map(base: TelephonyManager? = baseManager) = TelephonyManagerMap(
        base,
        SubscriptionInfo(subscriptionManager),
        PermissionChecker(application),
        SdkVersionChecker(),
        DEFAULT_ID
    )

    private fun activate(vararg ids: Int) {
        shadowOf(subscriptionManager).setActiveSubscriptionInfos(
            *ids.map { SubscriptionInfoBuilder.newBuilder().setId(it).buildSubscriptionInfo() }.toTypedArray()
        )
    }

    @Test
    fun grantedMapsEachActiveSubscriptionToItsOwnManager() {
        shadowOf(application).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        activate(1, 2)
        val first = newManager()
        val second = newManager()
        shadowOf(baseManager).setTelephonyManagerForSubscriptionId(1, first)
        shadowOf(baseManager).setTelephonyManagerForSubscriptionId(2, second)

        val managers = map().getTelephonyManagers()

        assertEquals(setOf(1, 2), managers.keys)
        // assertSame checks that the map holds the very instances registered, not equal copies.
        assertSame(first, managers[1])
        assertSame(second, managers[2])
    }

    @Test
    fun deniedOrNoSubscriptionGivesOnlyTheDefaultEntry() {
        activate(1, 2)
        shadowOf(application).denyPermissions(Manifest.permission.READ_PHONE_STATE)
        assertEquals(mapOf(DEFAULT_ID to baseManager), map().getTelephonyManagers())

        shadowOf(application).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        // The permission is held but no subscription is active, which gives the same single
        // fallback entry.
        activate()
        assertEquals(mapOf(DEFAULT_ID to baseManager), map().getTelephonyManagers())
    }

    @Test
    fun noBaseManagerGivesAnEmptyMap() {
        shadowOf(application).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        activate(1)
        // A null base manager gives an empty map even with the permission and an active
        // subscription.
        assertTrue(map(null).getTelephonyManagers().isEmpty())
    }

    private fun newManager(): TelephonyManager = Shadow.newInstanceOf(TelephonyManager::class.java)

    private companion object {
        // A default id different from 1 and 2, so the fallback entry cannot be confused with a
        // subscription's own entry.
        const val DEFAULT_ID = 7
    }
}
