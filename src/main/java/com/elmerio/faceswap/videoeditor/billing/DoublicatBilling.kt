package com.elmerio.faceswap.videoeditor.billing

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.elmerio.faceswap.videoeditor.RefaceApp
import com.elmerio.faceswap.videoeditor.billing.DoublicatProducts.SKUS_ONE_TIME
import io.reactivex.Single
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import org.threeten.bp.Instant
import org.threeten.bp.LocalDateTime
import org.threeten.bp.Period
import org.threeten.bp.ZoneId

/**
 * Пользователь платил за подписку
 */
const val PAID: String = "paid"

/**
 * Пользователь не имеет платных подписок
 */
const val FREE: String = "free"

/**
 * У пользователя есть не-истекший пробный период
 */
const val TRIAL: String = "trial"

/**
 * Преобразование строки в Period
 */
internal fun String.toPeriod(): Period = if (this.isNotEmpty()) {
    // The string is an ISO-8601 period, for example "P1W" gives 7 days and "P3D" gives 3. An empty
    // string gives ZERO, but malformed text throws.
    Period.parse(this)
} else
    Period.ZERO

/**
 * Преобразование миллисекунд в дату LocalDateTime
 */
internal fun Long.toDate(): LocalDateTime = LocalDateTime.ofInstant(
    Instant.ofEpochMilli(this),
    ZoneId.systemDefault()
)

/**
 * Преобразование LocalDateTime в миллисекунды
 */
internal fun LocalDateTime.toLong(): Long = atZone(ZoneId.systemDefault())
    .toInstant()
    .toEpochMilli()

/**
 * Дни пробного периода: "P3D" даёт 3, "P1W" даёт 7
 */
fun String.toFreeTrialDays(): Int = toPeriod().days

/**
 * The app's purchase state, kept from the store's purchases that [BillingManager] reports.
 */
class DoublicatBilling(private val app: RefaceApp) : BillingManager.BillingUpdatesListener {

    /**
     * The paywalls read the first two as their monthly and annual plans; the weekly one picks its
     * SKU by id.
     */
    private val subscriptionSkus = listOf(
        DoublicatProducts.SKU_BRO_MONTHLY_699,
        DoublicatProducts.SKU_BRO_ANNUAL_3999,
        DoublicatProducts.SKU_BRO_ANNUAL_50_OFF_1999,
        DoublicatProducts.SKU_BRO_WEEKLY_299,
        DoublicatProducts.SKU_BRO_WEEKLY_399
    )

    val billingEvents: PublishSubject<BillingEvent> = PublishSubject.create()

    var broPurchased = false
        private set

    var pending = false
        private set

    var removeAdsPurchased = false
        private set

    val broPurchasedRx: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(false)

    val broPurchasedSku: BehaviorSubject<String> = BehaviorSubject.create()

    // the store's purchases, which RefaceApp.syncPurchases sends to the server
    var purchases: List<Purchase> = emptyList()
        private set

    // the flow in progress (SKU, previous screen, screen type), for its analytics once it succeeds
    private var flow: Triple<SkuDetails, String, String>? = null

    // Last, so that a listener call made while it starts finds the state above ready
    private val manager = BillingManager(app, this)

    /**
     * Each subscription asks the store again, in [subscriptionSkus] order.
     */
    val skuDetails: Single<List<SkuDetails>>
        get() = manager.querySkuDetails(BillingClient.SkuType.SUBS, subscriptionSkus).map { details ->
            if (details.response.responseCode != BillingResponseCode.OK) throw BillingServiceException(details.response)
            subscriptionSkus.mapNotNull { id -> details.skuDetailsList.firstOrNull { it.sku == id } }
        }

    fun initiatePurchaseFlow(activity: Activity, sku: SkuDetails, previousScreen: String?, screenType: String) {
        flow = Triple(sku, previousScreen ?: "", screenType)
        manager.initiatePurchaseFlow(activity, sku)
    }

    override fun onBillingClientSetupFinished() =
        billingEvents.onNext(BillingEvent(BillingEvent.onBillingClientSetupFinished))

    override fun onConsumeFinished(token: String, result: BillingResult) =
        billingEvents.onNext(BillingEvent(BillingEvent.onConsumeFinished, result, token = token))

    /**
     * The state is set before the event goes out, as BuyViewModel reads it on the event.
     */
    override fun onPurchasesUpdated(purchases: List<Purchase>) {
        this.purchases = purchases
        val bro = purchases.firstOrNull { it.isActive() && it.skus.none(SKUS_ONE_TIME::contains) }
        broPurchased = bro != null
        // 4 marks a pending purchase in the purchase JSON
        pending = purchases.any { it.purchaseState() == 4 }
        removeAdsPurchased = purchases.any { it.isActive() && it.skus.any(SKUS_ONE_TIME::contains) }
        if (bro != null) {
            app.prefs.broSubscriptionPurchasedTime = bro.purchaseTime
            broPurchasedSku.onNext(bro.skus.first())
        }
        if (broPurchasedRx.value != broPurchased) broPurchasedRx.onNext(broPurchased)

        flow?.takeIf { (sku) -> purchases.any { it.isActive() && sku.sku in it.skus } }?.let { (sku, previousScreen, screenType) ->
            flow = null
            val price = sku.priceAmountMicros / 1000000.0
            if (sku.sku in DoublicatProducts.SKUS_WITH_TRIAL) app.analytics.logStartTrial(sku.sku, price, previousScreen, screenType)
            else app.analytics.logSubscribeSuccess(sku.sku, price, previousScreen, screenType)
        }
        logSubscriptionType(bro)

        billingEvents.onNext(BillingEvent(BillingEvent.onPurchasesUpdated, purchases = purchases))
    }

    override fun onPurchaseError(result: BillingResult) {
        flow = null
        billingEvents.onNext(BillingEvent(BillingEvent.onPurchaseError, result))
    }

    override fun onPurchaseCancelled() {
        flow = null
        billingEvents.onNext(BillingEvent(BillingEvent.onPurchaseCancelled))
    }

    /**
     * TRIAL while the purchase's free trial lasts, else PAID, or FREE without a subscription.
     */
    private fun logSubscriptionType(bro: Purchase?) {
        if (bro == null) return app.analytics.subscriptionType(FREE, null)
        skuDetails.subscribe({ list ->
            val info = list.firstOrNull { it.sku in bro.skus }
                ?.takeIf { System.currentTimeMillis() < PurchaseHistoryDetails(bro, it).trialEndsAt }
                ?.let { AnalyticsInfo(TRIAL, it.sku) }
                ?: AnalyticsInfo(PAID, bro.skus.first())
            app.analytics.subscriptionType(info.type, info.name)
        }, {})
    }
}
