/*
 * Runs the Google Play market. marketConnect connects Play Billing and caches Play's product
 * details by pid, and purchase, restore and transactionFinish then read that cache. Work runs in
 * coroutines on an IO scope, while PlayStoreHelper owns the billing client and answers through
 * callbacks. A purchase sets isPurchasing under a lock and finishPurchase clears it, so a second
 * purchase started in between fails with -3; onDestroy also clears it and ends the billing
 * connection.
 */
package com.galvivo.iapv4.market.google

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.galvivo.HiveActivity
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.iapv4.BaseMarketAPI
import com.galvivo.iapv4.IapV4Impl
import com.galvivo.logger.LoggerImpl
import com.galvivo.standalone.HiveLifecycle
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The Google Play market over Play Billing. A purchase goes out with the account's uuid as the
 * obfuscated account id; one purchase at a time. Without a Play Store to bind to, Play Billing
 * reports the market unavailable.
 */
object PlayStore : BaseMarketAPI() {
    /**
     * A SupervisorJob keeps one failed coroutine from cancelling the others launched here.
     */
    private val ioScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Built on first use with whatever activity is recent at that moment, not with a later one.
     */
    internal val playStoreHelper: PlayStoreHelper by lazy {
        PlayStoreHelper(HiveActivity.recentActivity) { HiveLifecycle.onProcessUri("interwork://iap/iapupdated") }
    }
    /**
     * Play's product details keyed by product id, for both in-app products and subscriptions.
     * marketConnect fills it from an IO coroutine, and purchase, restore and transactionFinish
     * read it.
     */
    internal val playStoreProducts = ConcurrentHashMap<String, PlayStoreProduct>()
    /**
     * Written from the caller's thread, the billing callback and onDestroy. It is true from
     * startPurchase's check until finishPurchase or onDestroy.
     */
    @Volatile
    internal var isPurchasing = false

    override fun onDestroy(activity: Activity) {
        // Both flags are reset, so after the activity ends the market counts as not connected and
        // no purchase counts as running.
        initialized = false
        isPurchasing = false
        playStoreHelper.billingClient.endConnection()
        super.onDestroy(activity)
    }

    override fun marketConnect(listener: IAPV4.IAPV4MarketInfoListener) {
        val types = arrayListOf(IAPV4.IAPV4Type.GOOGLE_PLAYSTORE)
        ioScope.launch {
            val connected = playStoreHelper.awaitStartConnection()
            if (connected) {
                // The cache is emptied before reloading so that pids dropped from the market lists
                // disappear; a query that returns null adds nothing.
                playStoreProducts.clear()
                // Each pid list is queried with its own product type, and an empty list is skipped
                // so that no query is sent for it.
                listOf(BillingClient.ProductType.INAPP to market.marketPidList, BillingClient.ProductType.SUBS to market.marketSubscriptionPidList)
                    .filter { it.second.isNotEmpty() }
                    .forEach { (type, pids) -> playStoreHelper.queryProductDetails(pids, type)?.forEach { playStoreProducts[it.productId] = PlayStoreProduct(it) } }
            }
            // A connection counts as initialized even if every query returned nothing; callers
            // then find no products rather than a connect failure.
            initialized = connected
            val result = if (connected) ResultAPI() else ResultAPI(-5, ResultAPI.Code.IAPV4FailMarketConnect, "[HiveIAP] PlayStore: Google Play billing unavailable")
            withContext(Dispatchers.Main) { listener.onIAPV4MarketInfo(result, types) }
        }
    }

    override fun getProductInfo(listener: IAPV4.IAPV4ProductInfoListener) =
        internalProductInfo("PlayStore", playStoreProducts.values.filter { it.type == BillingClient.ProductType.INAPP }, listener)

    override fun getSubscriptionProductInfo(listener: IAPV4.IAPV4ProductInfoListener) =
        internalSubscriptionProductInfo("PlayStore", playStoreProducts.values.filter { it.type == BillingClient.ProductType.SUBS }, listener)

    /** Play's own description of the pids, as products. */
    fun getMarketProductInfo(marketPidList: ArrayList<String>, listener: IAPV4.IAPV4ProductInfoListener) {
        // Queries only in-app products, straight from Play and without touching the cache. A
        // failed connection or query gives null, and so code -8 with no list; the balance argument
        // is always 0.
        ioScope.launch {
            val products = playStoreHelper.queryProductDetails(marketPidList, BillingClient.ProductType.INAPP)?.map { details ->
                PlayStoreProduct(details).run { toIAPV4Product(price) }
            }
            withContext(Dispatchers.Main) {
                if (products == null) listener.onIAPV4ProductInfo(ResultAPI(-8, ResultAPI.Code.IAPV4EmptyProductList, "[HiveIAP] PlayStore product details unavailable"), null, 0)
                else listener.onIAPV4ProductInfo(ResultAPI(), ArrayList(products), 0)
            }
        }
    }

    override fun purchase(marketPid: String, iapPayload: String?, listener: IAPV4.IAPV4PurchaseListener) =
        startPurchase(marketPid, iapPayload, null, listener)

    override fun purchaseSubscription(param: IAPV4.IAPV4PurchaseParam, listener: IAPV4.IAPV4PurchaseListener) =
        startPurchase(param.marketPid, param.iapPayload, param.oldMarketPid, listener)

    /**
     * Synchronized so that two callers cannot both see isPurchasing false and both start a flow.
     */
    @Synchronized
    private fun startPurchase(marketPid: String, iapPayload: String?, oldMarketPid: String?, listener: IAPV4.IAPV4PurchaseListener) {
        if (isPurchasing) {
            return IapV4Impl.onPurchaseFinish(ResultAPI(-3, ResultAPI.Code.IAPV4InProgressPurchasing, "[HiveIAP] PlayStore purchase error: now Purchasing!"), null, listener)
        }
        // Needs both the base's product for the pid and Play's details from marketConnect. A pid
        // missing from either fails with -1 before any flow starts.
        val product = getProductInfo(marketPid)
        val details = playStoreProducts[marketPid]?.productDetails
        if (product == null || details == null) {
            return IapV4Impl.onPurchaseFinish(ResultAPI(-1, ResultAPI.Code.IAPV4EmptyParamMarketPID, "[HiveIAP] PlayStore purchase error: need product info for market pid"), null, listener)
        }
        isPurchasing = true
        ioScope.launch {
            // For a subscription change, this looks up the token of the owned subscription that
            // contains oldMarketPid. If none is found or the query fails, the token is null and
            // the flow is a plain new purchase.
            val oldToken = oldMarketPid?.let { old ->
                playStoreHelper.awaitQueryPurchases(BillingClient.ProductType.SUBS).second?.find { it.products.contains(old) }?.purchaseToken
            }
            playStoreHelper.purchaseFlow(HiveActivity.recentActivity, details, HiveLifecycle.account.getAccountUuid() ?: "", oldToken) { result, purchase ->
                finishPurchase(result, purchase, product, iapPayload, listener)
            }
        }
    }

    private fun finishPurchase(result: BillingResult, purchase: Purchase?, product: IAPV4.IAPV4Product, iapPayload: String?, listener: IAPV4.IAPV4PurchaseListener) {
        LoggerImpl.i("[HiveIAP] PlayStore finishPurchase: ${result.responseCode} (${result.debugMessage})")
        // Example: a cancel arrives as USER_CANCELED with no purchase and maps to -6. OK without a
        // purchase falls through to -8, as does BILLING_UNAVAILABLE when no connection could be
        // made.
        val resultAPI = when {
            result.responseCode == BillingClient.BillingResponseCode.OK && purchase != null -> ResultAPI()
            result.responseCode == BillingClient.BillingResponseCode.USER_CANCELED -> ResultAPI(-6, ResultAPI.Code.IAPV4CancelPayment, "[HiveIAP] PlayStore purchase user canceled")
            result.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> ResultAPI(-10, ResultAPI.Code.IAPV4NeedRestore, "[HiveIAP] PlayStore purchase ITEM_ALREADY_OWNED")
            else -> ResultAPI(-8, ResultAPI.Code.IAPV4FailPayment, "[HiveIAP] PlayStore purchase failed: ${result.responseCode}")
        }
        // A receipt is made only on success, and its Play product is read from the cache with
        // getValue.
        val receipt = purchase?.takeIf { resultAPI.isSuccess }?.let { PlayStoreReceipt(product, playStoreProducts.getValue(product.marketPid), it, iapPayload, false) }
        // Cleared before the listener runs, so the listener may start the next purchase.
        isPurchasing = false
        IapV4Impl.onPurchaseFinish(resultAPI, receipt, listener)
    }

    override fun restore(listener: IAPV4.IAPV4RestoreListener) = internalRestore(BillingClient.ProductType.INAPP, listener)

    override fun restoreSubscription(listener: IAPV4.IAPV4RestoreListener) = internalRestore(BillingClient.ProductType.SUBS, listener)

    /** The owned purchases of known products, as receipts; none owned is code 10 (nothing to restore). */
    private fun internalRestore(productType: String, listener: IAPV4.IAPV4RestoreListener) {
        ioScope.launch {
            // Needs both an OK result and a list. Anything else, including no connection, is -8.
            val (result, purchases) = playStoreHelper.awaitQueryPurchases(productType)
            if (result.responseCode != BillingClient.BillingResponseCode.OK || purchases == null) {
                return@launch IapV4Impl.onRestoreFinish(ResultAPI(-8, ResultAPI.Code.IAPV4FailToRestore, "[HiveIAP] PlayStore restore failed: ${result.responseCode}"), null, listener)
            }
            val receipts = purchases.mapNotNull { purchase ->
                val pid = purchase.products.first()
                val product = getProductInfo(pid)
                val playStoreProduct = playStoreProducts[pid]
                if (product != null && playStoreProduct != null) PlayStoreReceipt(product, playStoreProduct, purchase) else null
            }
            if (receipts.isEmpty()) IapV4Impl.onRestoreFinish(ResultAPI(10, ResultAPI.Code.IAPV4NothingToRestore, "[HiveIAP] PlayStore restore not owned"), null, listener)
            else IapV4Impl.onRestoreFinish(ResultAPI(), receipts, listener)
        }
    }

    /** A consumable is consumed, a subscription acknowledged; a pid not owned is code 10. */
    override fun transactionFinish(marketPid: String, listener: IAPV4.IAPV4TransactionFinishListener) {
        ioScope.launch {
            // A pid not in the cache is treated as in-app, so it is searched for among owned
            // in-app purchases and consumed if found.
            val type = playStoreProducts[marketPid]?.type ?: BillingClient.ProductType.INAPP
            val purchase = playStoreHelper.awaitQueryPurchases(type).second?.find { it.products.contains(marketPid) }
            val result = when {
                purchase == null -> ResultAPI(10, ResultAPI.Code.IAPV4NothingToRestore, "[HiveIAP] PlayStore transactionFinish - not owned: $marketPid")
                else -> {
                    val finished = if (type == BillingClient.ProductType.INAPP) playStoreHelper.awaitConsume(purchase) else playStoreHelper.awaitAcknowledge(purchase)
                    if (finished.responseCode == BillingClient.BillingResponseCode.OK) ResultAPI()
                    else ResultAPI(-8, ResultAPI.Code.IAPV4FailPayment, "[HiveIAP] PlayStore transactionFinish failed: ${finished.responseCode}")
                }
            }
            // Called from the IO coroutine, without switching to the main thread.
            IapV4Impl.onTransactionFinish(result, marketPid, null, listener)
        }
    }

    fun showInAppMessages(categoryId: Int, listener: (Int) -> Unit) = playStoreHelper.showInAppMessages(categoryId, listener)
}
