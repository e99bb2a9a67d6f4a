/*
 * Connects to the Play Billing client, loads existing subscriptions and in-app purchases, runs
 * purchase flows and SKU detail queries, and reports results through a BillingUpdatesListener.
 * Every client call goes through connected, which runs the call at once when the client is ready
 * or queues it behind a single startConnection attempt. The setup callback then drains that queue
 * in order. The purchases list is replaced as a whole on each change, and that list is what the
 * listener receives.
 */
package com.elmerio.faceswap.videoeditor.billing

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import io.reactivex.Single
import com.elmerio.faceswap.videoeditor.util.toJSONObjectOrNull

// Reads the state from the raw purchase JSON; -42 marks a missing field
fun Purchase.purchaseState(): Int? {
    // If toJSONObjectOrNull yields null, the result is null, and isActive then treats the purchase
    // as not purchased.
    return originalJson.toJSONObjectOrNull()?.optInt("purchaseState", -42)
}

// In the purchase JSON, state 0 means purchased
fun Purchase.isActive(): Boolean = purchaseState() == 0

/**
 * Gives the constant's name for use in messages. Unlisted codes come out as UNKNOWN followed by
 * the number in parentheses.
 */
fun Int.toNiceString(): String = when (this) {
  BillingResponseCode.OK -> "OK"
  BillingResponseCode.USER_CANCELED -> "USER_CANCELED"
  BillingResponseCode.SERVICE_UNAVAILABLE -> "SERVICE_UNAVAILABLE"
  BillingResponseCode.BILLING_UNAVAILABLE -> "BILLING_UNAVAILABLE"
  BillingResponseCode.ITEM_UNAVAILABLE -> "ITEM_UNAVAILABLE"
  BillingResponseCode.DEVELOPER_ERROR -> "DEVELOPER_ERROR"
  BillingResponseCode.ERROR -> "ERROR"
  BillingResponseCode.ITEM_ALREADY_OWNED -> "ITEM_ALREADY_OWNED"
  BillingResponseCode.ITEM_NOT_OWNED -> "ITEM_NOT_OWNED"
  BillingResponseCode.FEATURE_NOT_SUPPORTED -> "FEATURE_NOT_SUPPORTED"
  BillingResponseCode.SERVICE_DISCONNECTED -> "SERVICE_DISCONNECTED"
  else -> "UNKNOWN($this)"
}

/**
 * Wraps the store's BillingClient. It keeps the purchases it knows, so every update hands the
 * listener the whole list. Acknowledging is left to the server, which gets the tokens on sync.
 */
class BillingManager(context: Context, private val listener: BillingUpdatesListener) {

    interface BillingUpdatesListener {
        fun onBillingClientSetupFinished()
        fun onConsumeFinished(token: String, result: BillingResult)
        fun onPurchasesUpdated(purchases: List<Purchase>)
        fun onPurchaseError(result: BillingResult)
        fun onPurchaseCancelled()
    }

    /**
     * The last known purchases of both SKU types. It stays empty until the init query or a flow
     * result fills it.
     */
    private var purchases = listOf<Purchase>()

    // calls waiting for the connection under way: what to run, and what to do if it fails
    private val waiting = ArrayList<Pair<() -> Unit, (BillingResult) -> Unit>>()

    /**
     * Results from launched purchase flows arrive through this listener and are passed to
     * onFlowResult. The library requires enablePendingPurchases before build.
     */
    private val client = BillingClient.newBuilder(context)
        .setListener { result, updated -> onFlowResult(result, updated) }
        .enablePendingPurchases()
        .build()

    /**
     * Queries subscriptions and then in-app items in a nested chain, so both lists are available
     * together. If either query fails, nothing is reported and purchases stays unchanged. A failed
     * connection is ignored here through the empty onError.
     */
    init {
        connected({}) {
            client.queryPurchasesAsync(BillingClient.SkuType.SUBS) { subsResult, subs ->
                client.queryPurchasesAsync(BillingClient.SkuType.INAPP) { inappResult, inapp ->
                    if (subsResult.responseCode == BillingResponseCode.OK && inappResult.responseCode == BillingResponseCode.OK) {
                        purchases = subs + inapp
                        listener.onPurchasesUpdated(purchases)
                    }
                }
            }
        }
    }

    /**
     * The connection waits until the Single is subscribed. A failed setup becomes a
     * BillingServiceException. A finished query always emits, even with a non-OK code, and a null
     * details list becomes an empty one.
     */
    fun querySkuDetails(type: String, skus: List<String>): Single<SkuDetailsResponse> = Single.create<SkuDetailsResponse> { emitter ->
        connected({ emitter.tryOnError(BillingServiceException(it)) }) {
            val params = SkuDetailsParams.newBuilder().setSkusList(skus).setType(type).build()
            client.querySkuDetailsAsync(params) { result, details ->
                emitter.onSuccess(SkuDetailsResponse(result, details.orEmpty()))
            }
        }
    }

    /**
     * Setup failures go straight to onPurchaseError. When the launch returns OK, nothing is
     * reported here; the outcome arrives later through the client listener.
     */
    fun initiatePurchaseFlow(activity: Activity, sku: SkuDetails) = connected(listener::onPurchaseError) {
        val result = client.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(sku).build())
        // Sends a failed launch through onFlowResult, so USER_CANCELED and errors reach the
        // listener the same way as any flow result.
        if (result.responseCode != BillingResponseCode.OK) onFlowResult(result, null)
    }

    /**
     * A null list with OK counts as empty, so the listener receives the unchanged purchases.
     */
    private fun onFlowResult(result: BillingResult, updated: List<Purchase>?) = when (result.responseCode) {
        BillingResponseCode.OK -> {
            val new = updated.orEmpty()
            // New purchases go first and replace older entries that have the same token. For
            // example, old [A, B] and new [B'] with B's token give [B', A].
            purchases = new + purchases.filter { old -> new.none { it.purchaseToken == old.purchaseToken } }
            listener.onPurchasesUpdated(purchases)
        }
        BillingResponseCode.USER_CANCELED -> listener.onPurchaseCancelled()
        else -> listener.onPurchaseError(result)
    }

    /**
     * Runs [action] once the client is connected, or [onError] with the result of a failed setup.
     */
    private fun connected(onError: (BillingResult) -> Unit, action: () -> Unit) {
        // Because the action runs inline when the client is ready, it may finish before connected
        // returns.
        if (client.isReady) return action()
        waiting.add(action to onError)
        // a connection is already under way
        if (waiting.size > 1) return
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                val ok = result.responseCode == BillingResponseCode.OK
                if (ok) listener.onBillingClientSetupFinished()
                // Copying and then clearing means a call queued by one of these callbacks starts a
                // fresh connection instead of being added to the list being iterated.
                val calls = ArrayList(waiting).also { waiting.clear() }
                calls.forEach { (run, fail) -> if (ok) run() else fail(result) }
            }

            // Nothing happens on disconnect. The next call to connected finds isReady false and
            // starts a new connection.
            override fun onBillingServiceDisconnected() {}
        })
    }
}
