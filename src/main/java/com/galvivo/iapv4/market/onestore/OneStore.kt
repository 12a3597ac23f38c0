/*
 * Bridges the shared in-app purchase layer to the ONE store SDK through a single shared object.
 * Product details are cached in oneStoreProducts by market pid: the product-info calls filter that
 * cache by type, and purchase and restore look pids up in it. The isPurchasing and isRestoring
 * flags form a gate, so purchase, subscription purchase and restore refuse a new request with code
 * -3 while either flag is set. Calls to the store run in coroutines on ioDispatcher, and lifecycle
 * callbacks are forwarded to oneStoreHelper.
 */
package com.galvivo.iapv4.market.onestore

import android.app.Activity
import com.gaa.sdk.iap.IapResult
import com.gaa.sdk.iap.PurchaseData
import com.galvivo.HiveActivity
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.core.HiveKeys
import com.galvivo.core.put
import com.galvivo.iapv4.BaseMarketAPI
import com.galvivo.iapv4.IapV4Impl
import com.galvivo.logger.LoggerImpl
import com.galvivo.standalone.HiveLifecycle
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainCoroutineDispatcher
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import kotlin.coroutines.CoroutineContext

object OneStore : BaseMarketAPI() {
    /**
     * Every CoroutineScope built here shares this one SupervisorJob, so a failing launched job
     * does not cancel the other store jobs running alongside it.
     */
    private val ioDispatcher: CoroutineContext = Dispatchers.IO + SupervisorJob()
    /**
     * Used to return to the main thread before a listener is called, as getMarketProductInfo does.
     */
    internal val mainDispatcher: MainCoroutineDispatcher = Dispatchers.Main
    /**
     * The helper is built on first access, which can be a lifecycle callback as well as a market
     * call.
     */
    internal val oneStoreHelper: OneStoreHelper by lazy(OneStoreOneStoreHelperClosure2)
    /**
     * Keyed by market pid; each value's productDetail.type ("inapp" or "subscription") decides
     * which product-info call returns it.
     */
    internal var oneStoreProducts = ConcurrentHashMap<String, OneStoreProduct>()
    /**
     * Set before the store's purchase flow starts and cleared in finishPurchase; while true, new
     * purchase and restore requests are refused.
     */
    internal var isPurchasing = false
    /**
     * Set by internalRestore before its query and cleared on each of that coroutine's exit paths,
     * including the exception path.
     */
    internal var isRestoring = false
    init {
        LoggerImpl.d( "[HiveIAP] create OneStore" )
    }

    override fun onResume(activity: Activity) {
        super.onResume(activity)
        LoggerImpl.d( "[HiveIAP] OneStore resume" )
        oneStoreHelper.onResume()
    }

    override fun onPause(activity: Activity) {
        LoggerImpl.d( "[HiveIAP] OneStore pause" )
        // The helper is paused before the base class, the reverse of the order used in onResume.
        oneStoreHelper.onPause()
        super.onPause(activity)
    }

    override fun onDestroy(activity: Activity) {
        LoggerImpl.d( "[HiveIAP] OneStore destroy" )
        // Clearing both flags here means a flow cut short by destroy cannot leave later purchase
        // or restore calls rejected with -3.
        initialized = false
        isPurchasing = false
        isRestoring = false
        oneStoreHelper.onDestroy()
        super.onDestroy(activity)
    }

    override fun marketConnect(listener: IAPV4.IAPV4MarketInfoListener) {
        LoggerImpl.d( "[HiveIAP] OneStore marketConnect" )

        val iapv4TypeList = arrayListOf( IAPV4.IAPV4Type.ONESTORE )
        // Connecting needs at least one consumable pid, while the subscription list may be empty;
        // a market with only subscription pids takes the failure branch with -5.
        if( isMarketValueInitialized() && market.marketPidList.isNotEmpty() ) {
            market.marketPidList.forEach {
                LoggerImpl.i( "[HiveIAP] OneStore consumable pid : $it" )
            }
            market.marketSubscriptionPidList.forEach {
                LoggerImpl.i( "[HiveIAP] OneStore subscription pid : $it" )
            }
            // The connect work runs off the main thread, and the closure holds the listener and
            // the type list for reporting its outcome.
            CoroutineScope( ioDispatcher ).launch( block = OneStoreMarketConnectClosure( listener, iapv4TypeList ) )
        } else {
            LoggerImpl.e( "[HiveIAP] OneStore market data is nothing." )
            // On failure, initialized is cleared before the listener is told, so the market is not
            // left marked as connected.
            initialized = false
            listener.onIAPV4MarketInfo(
                ResultAPI(
                    -5,
                    ResultAPI.Code.IAPV4FailMarketConnect,
                    "[HiveIAP] OneStore market data is nothing."
                ),
                iapv4TypeList
            )
        }
    }

    override fun getProductInfo(listener: IAPV4.IAPV4ProductInfoListener) {
        LoggerImpl.d( "[HiveIAP] OneStore getProductInfo" )

        // filterValues builds a new map, so only the "inapp" entries at this moment are reported,
        // and subscriptions are left out.
        val inApp = oneStoreProducts.filterValues { it.productDetail.type == "inapp" }
        if( inApp.isEmpty() ) {
            LoggerImpl.w( "[HiveIAP] OneStore getProductInfo product detail is empty.")
            listener.onIAPV4ProductInfo(
                ResultAPI(
                    -8,
                    ResultAPI.Code.IAPV4OneStoreProductNotExist,
                    "[HiveIAP] OneStore getProductInfo product detail is empty."
                ),
                null,
                0
            )
        } else {
            // The values are copied into a new ArrayList before the base class builds the
            // listener's product list.
            internalProductInfo( "OneStore", ArrayList(inApp.values), listener )
        }
    }

    override fun getSubscriptionProductInfo(listener: IAPV4.IAPV4ProductInfoListener) {
        LoggerImpl.d( "[HiveIAP] OneStore getSubscriptionProductInfo(subscription)" )

        // This mirrors getProductInfo, with the filter keeping "subscription" entries only.
        val subsc = oneStoreProducts.filterValues { it.productDetail.type == "subscription" }
        if( subsc.isEmpty() ) {
            LoggerImpl.w( "[HiveIAP] OneStore getSubscriptionProductInfo(subscription) product detail is empty.")
            listener.onIAPV4ProductInfo(
                ResultAPI(
                    -8,
                    ResultAPI.Code.IAPV4OneStoreProductNotExist,
                    "[HiveIAP] OneStore getSubscriptionProductInfo(subscription) product detail is empty."
                ),
                null,
                0
            )
        } else {
            internalSubscriptionProductInfo( "OneStore", ArrayList(subsc.values), listener )
        }
    }

    /** The store's own descriptions of the pids it sells, as the Google Play market gives them. */
    fun getMarketProductInfo(marketPidList: ArrayList<String>, listener: IAPV4.IAPV4ProductInfoListener) {
        // The store is asked directly for the given pids; the results are neither read from nor
        // written to oneStoreProducts.
        CoroutineScope( ioDispatcher ).launch {
            // A null result means the query failed. Each detail is wrapped in a OneStoreProduct
            // and converted using its own price.
            val products = oneStoreHelper.queryProductDetails( marketPidList, "inapp" )
                ?.map { OneStoreProduct( it ).run { toIAPV4Product( productDetail.price ) } }
            // The listener is always called on the main thread, whichever branch is taken.
            withContext( mainDispatcher ) {
                // Only a null list is an error (-8); an empty list, for example when no pid
                // matched, is reported as success with zero products.
                if( products == null ) listener.onIAPV4ProductInfo( ResultAPI( -8, ResultAPI.Code.IAPV4EmptyProductList, "[HiveIAP] OneStore product details unavailable" ), null, 0 )
                else listener.onIAPV4ProductInfo( ResultAPI(), ArrayList( products ), 0 )
            }
        }
    }

    @Synchronized
    override fun purchase(marketPid: String, iapPayload: String?, listener: IAPV4.IAPV4PurchaseListener) {
        LoggerImpl.i( "[HiveIAP] OneStore purchase: $marketPid" )
        // An ongoing purchase is checked before an ongoing restore; both return -3 but with
        // different result codes.
        if( isPurchasing ) {
            LoggerImpl.e( "[HiveIAP] OneStore purchase error: now Purchasing!" )
            val resultAPI = ResultAPI(
                -3,
                ResultAPI.Code.IAPV4InProgressPurchasing,
                "[HiveIAP] OneStore purchase error: now Purchasing!"
            )
            IapV4Impl.onPurchaseFinish( resultAPI,null, listener )
            return
        }
        if( isRestoring ) {
            LoggerImpl.e( "[HiveIAP] OneStore purchase error: now Restoring!" )
            val resultAPI = ResultAPI(
                -3,
                ResultAPI.Code.IAPV4InProgressRestoring,
                "[HiveIAP] OneStore purchase error: now Restoring!"
            )
            IapV4Impl.onPurchaseFinish( resultAPI,null, listener )
            return
        }

        // Two sources must agree: the base class's product info and the cached store detail. A pid
        // missing from either is refused.
        val productInfo = getProductInfo( marketPid )
        val productDetail = oneStoreProducts[marketPid]?.productDetail
        // A blank pid, or a pid not yet loaded into the cache, fails with -1 and leaves
        // isPurchasing unset.
        if( marketPid.isBlank() || productInfo == null ||  productDetail == null) {
            LoggerImpl.w( "[HiveIAP] OneStore purchase error: need product info for market pid: $marketPid" )
            IapV4Impl.onPurchaseFinish(
                ResultAPI(
                    -1,
                    ResultAPI.Code.IAPV4EmptyParamMarketPID,
                    "[HiveIAP] OneStore purchase error: need product info for market pid"
                ),
                null,
                listener
            )
            return
        }
        LoggerImpl.i( "[HiveIAP] OneStore Purchasing: $marketPid")
        // The flag is set only after validation, so a rejected request never blocks later
        // purchases.
        isPurchasing = true

        val accountUuid = HiveLifecycle.account.getAccountUuid()
        // If either put throws, runCatching falls back to a new JSONObject, and the payload sent
        // becomes "{}".
        val jsonString = JSONObject().runCatching {
            put( HiveKeys.KEY_price, productDetail.price )
            put( HiveKeys.KEY_account_uuid, accountUuid )
        }.getOrDefault(JSONObject()).toString()

        // The store flow gets the most recent activity, and the callback closure keeps iapPayload
        // and listener for reporting the result.
        oneStoreHelper.purchaseFlow(
            HiveActivity.recentActivity,
            productDetail,
            null,
            jsonString,
            accountUuid,
            OneStorePurchaseClosure( iapPayload, listener )
        )
    }

    /**
     * Only the gate is checked here, and no flag is set before the subscription work is handed to
     * the closure on the IO dispatcher.
     */
    @Synchronized
    override fun purchaseSubscription(param: IAPV4.IAPV4PurchaseParam, listener: IAPV4.IAPV4PurchaseListener) {
        LoggerImpl.iL( "[HiveIAP] OneStore purchaseSubscription: $param" )
        LoggerImpl.iR( "[HiveIAP] OneStore purchaseSubscription" )
        if( isPurchasing ) {
            LoggerImpl.e( "[HiveIAP] OneStore purchaseSubscriptionUpdate error: now Purchasing!" )
            val resultAPI = ResultAPI(
                -3,
                ResultAPI.Code.IAPV4InProgressPurchasing,
                "[HiveIAP] OneStore purchaseSubscriptionUpdate error: now Purchasing!"
            )
            IapV4Impl.onPurchaseFinish( resultAPI,null, listener )
            return
        }
        if( isRestoring ) {
            LoggerImpl.e( "[HiveIAP] OneStore purchaseSubscriptionUpdate error: now Restoring!" )
            val resultAPI = ResultAPI(
                -3,
                ResultAPI.Code.IAPV4InProgressRestoring,
                "[HiveIAP] OneStore purchaseSubscriptionUpdate error: now Restoring!"
            )
            IapV4Impl.onPurchaseFinish( resultAPI,null, listener )
            return
        }

        CoroutineScope( ioDispatcher ).launch( block = OneStorePurchaseSubscriptionClosure( param, listener ) )
    }

    /**
     * restore and restoreSubscription differ only in the product type string passed to
     * internalRestore.
     */
    @Synchronized
    override fun restore(listener: IAPV4.IAPV4RestoreListener) {
        internalRestore("inapp", listener)
    }

    @Synchronized
    override fun restoreSubscription(listener: IAPV4.IAPV4RestoreListener) {
        internalRestore("subscription", listener)
    }

    private fun internalRestore(productType: String, listener: IAPV4.IAPV4RestoreListener) {
        LoggerImpl.i( "[HiveIAP] OneStore $productType restore" )
        if( isPurchasing ) {
            LoggerImpl.e( "[HiveIAP] OneStore $productType restore error: now Purchasing!" )
            val resultAPI = ResultAPI(
                -3,
                ResultAPI.Code.IAPV4InProgressPurchasing,
                "[HiveIAP] OneStore restoreSubscription error: now Purchasing!"
            )
            IapV4Impl.onRestoreFinish( resultAPI, null, listener )
            return
        }
        if( isRestoring ) {
            LoggerImpl.e( "[HiveIAP] OneStore $productType restore error: now Restoring!" )
            val resultAPI = ResultAPI(
                -3,
                ResultAPI.Code.IAPV4InProgressRestoring,
                "[HiveIAP] OneStore restoreSubscription error: now Restoring!"
            )
            IapV4Impl.onRestoreFinish( resultAPI, null,listener )
            return
        }

        // The flag is set before launching, so a second call made while the query is pending is
        // refused with -3.
        isRestoring = true
        CoroutineScope( ioDispatcher ).launch {
            try {
                // This suspends until the store answers, and gives back the result and a nullable
                // purchase list as a pair.
                val (result, purchases) = oneStoreHelper.awaitQueryPurchases( productType )
                // A success result with a null list is treated as a failure and reported with the
                // store's response code.
                if( result.isSuccess && purchases != null ) {
                    LoggerImpl.d( "[HiveIAP] OneStore $productType restore query was successful.")
                    val restores = ArrayList<OneStoreReceipt>()
                    // Purchases whose pid is missing from the cache or from the base product info
                    // are only logged; for example, three owned purchases with one unknown pid
                    // give two receipts.
                    purchases.forEach { purchaseData ->
                        val productMap = oneStoreProducts[purchaseData.productId]
                        val productInfo = getProductInfo( purchaseData.productId )
                        if (productMap != null && productInfo != null) {
                            val restore =
                                OneStoreReceipt(productInfo, purchaseData, oneStoreHelper.storeCode)
                            restores.add(restore)
                        } else {
                            LoggerImpl.e( "[HiveIAP] OneStore $productType restored but unknown product: (${purchaseData.productId})")
                        }
                    }

                    // No owned purchases, or only unknown ones, give positive code 10 (nothing to
                    // restore) rather than an error.
                    if( restores.isEmpty() ) {
                        LoggerImpl.i( "[HiveIAP] OneStore $productType restore not owned.")
                        // The flag is cleared before the callback, so the listener may start a new
                        // purchase or restore from inside it.
                        isRestoring = false
                        val resultAPI = ResultAPI(
                            10,
                            ResultAPI.Code.IAPV4NothingToRestore,
                            "[HiveIAP] OneStore $productType restore not owned"
                        )
                        IapV4Impl.onRestoreFinish( resultAPI, null, listener )
                    } else {
                        LoggerImpl.i( "[HiveIAP] OneStore $productType restore owned. : ${restores.size}" )
                        isRestoring = false
                        val resultAPI = ResultAPI()
                        IapV4Impl.onRestoreFinish( resultAPI, restores, listener )
                    }
                } else {
                    isRestoring = false
                    val message = "[HiveIAP] OneStore $productType restore queryPurchases failed: ${result.responseCode} (${result.message})"
                    LoggerImpl.w(message)
                    IapV4Impl.onRestoreFinish(
                        ResultAPI(
                            -8,
                            ResultAPI.Code.IAPV4FailToRestore,
                            message
                        ),
                        null,
                        listener
                    )
                }
            } catch ( throwable: Throwable ) {
                // Any throwable from the query ends as -8 with the flag cleared, so restore is not
                // left locked.
                isRestoring = false
                val message = "[HiveIAP] OneStore $productType restore queryPurchases exception: $throwable"
                LoggerImpl.w(message)
                IapV4Impl.onRestoreFinish(
                    ResultAPI(
                        -8,
                        ResultAPI.Code.IAPV4FailToRestore,
                        message
                    ),
                    null,
                    listener
                )
            }
        }
    }

    @Synchronized
    override fun transactionFinish(marketPid: String, listener: IAPV4.IAPV4TransactionFinishListener) {
        LoggerImpl.d( "[HiveIAP] OneStore transactionFinish : $marketPid" )
        // Finishing a transaction is not gated by isPurchasing or isRestoring, and runs entirely
        // in the closure on the IO dispatcher.
        CoroutineScope( ioDispatcher ).launch( block = OneStoreTransactionFinishClosure( marketPid, listener ) )
    }

    /**
     * Turns the store's IapResult into a ResultAPI, builds a receipt on success, clears both flags
     * and reports the outcome.
     */
    internal fun finishPurchase(iapResult: IapResult, purchaseData: PurchaseData?, iapPayload: String?, listener: IAPV4.IAPV4PurchaseListener ) {
        LoggerImpl.i( "[HiveIAP] OneStore finishPurchase: ${iapResult.responseCode} (${iapResult.message})" )
        LoggerImpl.iL( "\n    purchaseData: $purchaseData" )
        val resultAPI: ResultAPI
        // Success needs both a success result and non-null purchaseData; if either is missing, the
        // result goes through the code mapping below.
        if( iapResult.isSuccess && purchaseData != null ) {
            LoggerImpl.d( "[HiveIAP] OneStore purchase successful" )
            resultAPI = ResultAPI(
                0,
                ResultAPI.Code.Success,
                "[HiveIAP] OneStore purchase successful"
            )
        } else {
           // Response code 1 maps to -6 (cancelled), 7 maps to -10 (owned, needs restore), and any
           // other code, such as 3, maps to -8 with the code in the message.
           when( iapResult.responseCode ) {
               1 -> {
                   LoggerImpl.w( "[HiveIAP] OneStore purchase user canceled" )
                   resultAPI = ResultAPI(
                       -6,
                       ResultAPI.Code.IAPV4CancelPayment,
                       "[HiveIAP] OneStore purchase user canceled"
                   )
               }
               7 -> {
                   LoggerImpl.w( "[HiveIAP] OneStore purchase RESULT_ITEM_ALREADY_OWNED" )
                   resultAPI = ResultAPI(
                       -10,
                       ResultAPI.Code.IAPV4NeedRestore,
                       "[HiveIAP] OneStore purchase RESULT_ITEM_ALREADY_OWNED"
                   )
               }
               else -> {
                   val message = "[HiveIAP] OneStore purchase failed: ${iapResult.responseCode}"
                   LoggerImpl.w( message )
                   resultAPI = ResultAPI(
                       -8,
                       ResultAPI.Code.IAPV4FailPayment,
                       message
                   )
               }
           }
        }
        var receipt: OneStoreReceipt? = null
        // If the purchased pid has no base product info, success is still reported, but with a
        // null receipt.
        if( resultAPI.isSuccess && purchaseData != null ) {
            val marketPid = purchaseData.productId
            val productInfo = getProductInfo( marketPid )
            if( productInfo != null ) {
                receipt = OneStoreReceipt(productInfo, purchaseData, oneStoreHelper.storeCode, iapPayload, false )
            }
        }

        // Both flags are cleared on every outcome before the listener is called, so the next
        // request can proceed.
        isPurchasing = false
        isRestoring = false
        IapV4Impl.onPurchaseFinish( resultAPI, receipt, listener )
    }
}
