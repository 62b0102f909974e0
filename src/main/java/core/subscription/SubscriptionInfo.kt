/*
 * Reads active subscriptions from an optional SubscriptionManager, asking anew on each call. With
 * no manager, or a null list from it, the id list comes back empty.
 */
package core.subscription

import android.annotation.SuppressLint
import android.telephony.SubscriptionManager

@SuppressLint("MissingPermission")
class SubscriptionInfo(private val subscriptionManager: SubscriptionManager?) {

    fun getSubscriptionIds(): List<Int> =
        subscriptionManager?.activeSubscriptionInfoList?.map { it.subscriptionId } ?: emptyList()

    /**
     * Null when there is no SubscriptionManager to ask.
     */
    fun isActiveSubscription(subscriptionId: Int): Boolean? =
        subscriptionManager?.let { it.getActiveSubscriptionInfo(subscriptionId) != null }
}
