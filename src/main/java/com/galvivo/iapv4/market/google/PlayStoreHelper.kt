/*
 * Wraps Play Billing's callbacks as suspend functions. Most calls first make sure of a connection
 * through awaitStartConnection, then suspend until Play answers. The billing client's single
 * purchases listener routes each update either to the flow waiting in purchaseListener or to
 * iapUpdatedListener. onPurchasesUpdated clears purchaseListener when it answers that flow.
 */
package com.galvivo.iapv4.market.google

import android.app.Activity
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.galvivo.logger.LoggerImpl
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Google Play Billing for the PlayStore market: the connection, product details, the purchase
 * flow, owned purchases, consume / acknowledge and in-app messages. A purchase the store reports
 * belongs to the running purchase flow when it is of that product and that account; any other is
 * announced through iapUpdatedListener.
 */
class PlayStoreHelper(
    val activity: Activity,
    internal val iapUpdatedListener: () -> Unit
) {
    /**
     * Null when no purchase flow is waiting. onPurchasesUpdated clears it as it hands the flow its
     * answer, so each flow is answered once.
     */
    internal var purchaseListener: PurchaseFlowListener? = null

    /**
     * One client per helper, and every purchase update from Play goes to onPurchasesUpdated.
     */
    internal val billingClient: BillingClient = BillingClient.newBuilder(activity)
        .setListener { result, purchases -> onPurchasesUpdated(result, purchases) }
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .build()

    internal class PurchaseFlowListener(
        val productDetails: ProductDetails,
        val obfuscatedAccountId: String,
        val outerListener: (BillingResult, Purchase?) -> Unit
    )

    private fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        LoggerImpl.i("[HiveIAP] PlayStoreHelper purchases updated: ${result.responseCode} (${result.debugMessage})")
        // Read once into a local, so the match and the answer use the same listener.
        val listener = purchaseListener
        val match = purchases?.firstOrNull {
            listener != null && it.products.contains(listener.productDetails.productId) &&
                it.accountIdentifiers?.obfuscatedAccountId == listener.obfuscatedAccountId
        }
        when {
            // Example: a cancel (USER_CANCELED, no purchases) while a flow waits goes to that flow
            // with a null purchase. An OK update for another product or account goes to
            // iapUpdatedListener and leaves the flow waiting.
            listener == null || (result.responseCode == BillingClient.BillingResponseCode.OK && match == null) -> iapUpdatedListener()
            else -> {
                purchaseListener = null
                listener.outerListener(result, match)
            }
        }
    }

    /**
     * The result reported when no connection can be made.
     */
    private fun unavailable() = BillingResult.newBuilder()
        .setResponseCode(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE)
        .setDebugMessage("PlayStoreHelper Google Play billing not connected")
        .build()

    suspend fun awaitStartConnection(): Boolean {
        // A ready client is reused. Otherwise startConnection runs on the main thread and the
        // coroutine waits for its first answer.
        if (billingClient.isReady) return true
        return withContext(Dispatchers.Main) {
            suspendCancellableCoroutine { continuation ->
                billingClient.startConnection(object : BillingClientStateListener {
                    override fun onBillingSetupFinished(result: BillingResult) {
                        LoggerImpl.i("[HiveIAP] PlayStoreHelper setup: ${result.responseCode} (${result.debugMessage})")
                        // The isActive check drops later answers, such as a disconnect after
                        // setup, because a continuation may be resumed only once.
                        if (continuation.isActive) continuation.resume(result.responseCode == BillingClient.BillingResponseCode.OK)
                    }

                    override fun onBillingServiceDisconnected() {
                        if (continuation.isActive) continuation.resume(false)
                    }
                })
            }
        }
    }

    suspend fun queryProductDetails(productIds: List<String>, productType: String): List<ProductDetails>? {
        // Null when not connected; all ids are queried as the one given product type.
        if (!awaitStartConnection()) return null
        val params = QueryProductDetailsParams.newBuilder().setProductList(productIds.map {
            QueryProductDetailsParams.Product.newBuilder().setProductId(it).setProductType(productType).build()
        }).build()
        return suspendCancellableCoroutine { billingClient.queryProductDetailsAsync(params, PlayStoreHelperQueryProductDetailsAsyncClosure2x2x1(it)) }
    }

    suspend fun awaitQueryPurchases(productType: String): Pair<BillingResult, List<Purchase>?> {
        // Without a connection the result is BILLING_UNAVAILABLE with a null list, and PlayStore
        // treats either of those as a failure.
        if (!awaitStartConnection()) return Pair(unavailable(), null)
        val params = QueryPurchasesParams.newBuilder().setProductType(productType).build()
        return suspendCancellableCoroutine { billingClient.queryPurchasesAsync(params, PlayStoreHelperQueryPurchasesAsyncClosure2x1(it)) }
    }

    /** Google's purchase screen for the product, for the account; a subscription may replace an owned one. */
    suspend fun purchaseFlow(
        activity: Activity,
        details: ProductDetails,
        obfuscatedAccountId: String,
        oldPurchaseToken: String?,
        listener: (BillingResult, Purchase?) -> Unit
    ) {
        // Without a connection the listener is called at once with BILLING_UNAVAILABLE and no
        // purchase.
        if (!awaitStartConnection()) return listener(unavailable(), null)
        val product = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details).apply {
            // Only the first subscription offer's token is used. In-app details have no
            // subscription offers, so no token is set for them.
            details.subscriptionOfferDetails?.firstOrNull()?.let { setOfferToken(it.offerToken) }
        }.build()
        val params = BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(product)).setObfuscatedAccountId(obfuscatedAccountId).apply {
            // With an old token, the purchase replaces that subscription.
            oldPurchaseToken?.let { setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder().setOldPurchaseToken(it).build()) }
        }.build()
        withContext(Dispatchers.Main, PlayStoreHelperPurchaseFlowClosure1x1(this, activity, params, details, obfuscatedAccountId, listener))
    }

    /**
     * Unlike the queries, consume and acknowledge do not connect first.
     */
    suspend fun awaitConsume(purchase: Purchase): BillingResult = suspendCancellableCoroutine { continuation ->
        billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()) { result, _ ->
            if (continuation.isActive) continuation.resume(result)
        }
    }

    suspend fun awaitAcknowledge(purchase: Purchase): BillingResult = suspendCancellableCoroutine { continuation ->
        billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()) { result ->
            if (continuation.isActive) continuation.resume(result)
        }
    }

    fun showInAppMessages(categoryId: Int, listener: ((Int) -> Unit)?) {
        // Each call launches in a new main-thread scope.
        CoroutineScope(Dispatchers.Main).launch(block = PlayStoreHelperShowInAppMessagesClosure(categoryId, this, listener))
    }
}
