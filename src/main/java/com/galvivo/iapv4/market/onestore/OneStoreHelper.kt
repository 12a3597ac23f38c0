/*
 * Wraps the gaa IAP PurchaseClient so callers can connect, query product details, launch
 * purchases, list purchases, consume or acknowledge them and read store info, using either suspend
 * functions or listener callbacks. getPurchaseClient builds one client lazily and caches it;
 * onDestroy clears it, and so does the catch block in awaitStartConnection. SDK calls are made on
 * the main dispatcher, while reconnect checks and lookups run on a shared IO context. Each
 * operation that needs a connection first checks isConnected and calls awaitStartConnection when
 * it is false, reporting a failure instead of going on. SDK callbacks are handed to separate
 * closure classes along with this helper and the waiting continuation or listener.
 */
package com.galvivo.iapv4.market.onestore

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.gaa.sdk.iap.IapResult
import com.gaa.sdk.iap.ProductDetail
import com.gaa.sdk.iap.ProductDetailsParams
import com.gaa.sdk.iap.PurchaseClient
import com.gaa.sdk.iap.PurchaseData
import com.gaa.sdk.iap.PurchaseFlowParams
import com.galvivo.logger.LoggerImpl
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainCoroutineDispatcher
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class OneStoreHelper(
    val activity: Activity,
    private val licenseKey: String,
    internal val iapUpdatedListener: () -> Unit
) {
    /**
     * Every CoroutineScope built from this context shares one SupervisorJob, so a failure in one
     * task launched on IO does not cancel the other tasks launched on IO.
     */
    internal val ioDispatcher: CoroutineContext = Dispatchers.IO + SupervisorJob()
    internal val mainDispatcher: MainCoroutineDispatcher = Dispatchers.Main

    // Kept as a plain field so it does not clash with getPurchaseClient() on the JVM
    @JvmField
    internal var purchaseClient: PurchaseClient? = null
    /**
     * Holds a pending purchase together with the caller's callback; onResume reads it to decide
     * whether to report a timeout, and clears it once it does.
     */
    internal var purchaseListener: PurchaseFlowListener? = null
    internal var isConnected: Boolean = false

    internal var storeCode: String? = null

    /**
     * Set by onPause and cleared by onResume; the delayed timeout check in onResume fires only if
     * no pause happened after that resume.
     */
    private var isPause: Boolean = false

    fun onResume() {
        isPause = false
        if (purchaseListener != null) {
            // When a purchase is still pending at resume, this waits 5000 ms on the main looper.
            // If the activity has not paused again and the listener is still set, the caller gets
            // a failure result with code 1009 and no purchase data. The listener is then cleared,
            // so the timeout is reported only once.
            Handler(Looper.getMainLooper()).postDelayed({
                if (!isPause) {
                    purchaseListener?.let {
                        it.let {
                            val result = IapResult.newBuilder()
                                .setResponseCode(1009)
                                .setMessage("OneStoreHelper onResume purchase failed, timeout")
                                .build()
                            LoggerImpl.w("[HiveIAP] OneStoreHelper onResume purchase failed, timeout")
                            it.outerListener.invoke(result, null)
                            purchaseListener = null
                        }
                    }
                }
            }, 5000)
        }
    }

    fun onPause() {
        isPause = true
    }

    fun onDestroy() {
        // Ends the connection on the main dispatcher and drops the client, so a later
        // getPurchaseClient call builds a fresh one.
        CoroutineScope(mainDispatcher).launch {
            purchaseClient?.endConnection()
            purchaseClient = null
        }
    }

    /**
     * Returns the cached client, or builds one with the license key and caches it. Purchase
     * updates from the SDK are forwarded, together with this helper, to a closure launched on the
     * IO context.
     */
    internal fun getPurchaseClient(): PurchaseClient {
        return purchaseClient ?: PurchaseClient.newBuilder(activity)
            .setBase64PublicKey(licenseKey)
            .setListener { billingResult, purchases ->
                CoroutineScope(ioDispatcher).launch(
                    block = OneStoreHelperGetPurchaseClientClientClosure1x1x1(billingResult, this@OneStoreHelper, purchases)
                )
            }
            .build()
            .also {
                purchaseClient = it
            }
    }

    suspend fun awaitStartConnection(): Boolean {
        // startConnection is called on the main dispatcher, and the continuation is handed to the
        // connection closure along with this helper. The catch block resets isConnected, ends and
        // discards the client, and resumes with false only while the continuation is active, so it
        // is never resumed twice.
        return suspendCancellableCoroutine { continuation ->
            LoggerImpl.i("[HiveIAP] OneStoreHelper awaitStartConnection")
            try {
                CoroutineScope(mainDispatcher).launch {
                    getPurchaseClient().startConnection(
                        OneStoreHelperAwaitStartConnectionClosure2x1x1x1(this@OneStoreHelper, continuation)
                    )
                }
            } catch (e: Throwable) {
                LoggerImpl.e("[HiveIAP] OneStoreHelper connecting exception : $e")
                isConnected = false
                purchaseClient?.endConnection()
                purchaseClient = null
                if (continuation.isActive) continuation.resume(false)
            }
        }
    }

    suspend fun queryProductDetails(productList: ArrayList<String>, productType: String): List<ProductDetail>? {
        LoggerImpl.i("[HiveIAP] OneStoreHelper queryProductDetails ProductType: ($productType)")
        // A failed reconnect returns null without querying.
        if (!isConnected) {
            if (!awaitStartConnection()) {
                LoggerImpl.e("[HiveIAP] OneStoreHelper queryProductDetails reconnect failed")

                return null
            }
        }
        val queryProductDetailParams = ProductDetailsParams.newBuilder()
            .setProductIdList(productList)
            .setProductType(productType)
            .build()
        // The continuation is handed to the query closure. An exception thrown by the SDK call
        // also resumes with null, so callers cannot tell it apart from a failed reconnect.
        return suspendCancellableCoroutine { continuation ->
            try {
                getPurchaseClient().queryProductDetailsAsync(
                    queryProductDetailParams,
                    OneStoreHelperQueryProductDetailsClosure2x1x1(this, continuation)
                )
            } catch (e: Throwable) {
                LoggerImpl.e("[HiveIAP] OneStoreHelper queryProductDetailsAsync exception: $e")
                if (continuation.isActive) continuation.resume(null)
            }
        }
    }

    /**
     * Pairs the product being bought and its payload with the caller's callback, so the onResume
     * timeout can reach the caller through outerListener.
     */
    internal class PurchaseFlowListener(
        val productDetail: ProductDetail,
        val payload: String?,
        val outerListener: (IapResult, PurchaseData?) -> Unit
    )

    fun purchaseFlow(
        activity: Activity,
        productDetail: ProductDetail,
        oldPurchase: PurchaseData?,
        payload: String?,
        gameUserId: String?,
        listener: (IapResult, PurchaseData?) -> Unit
    ) {
        LoggerImpl.iL("[HiveIAP] OneStoreHelper purchaseFlow: $productDetail\n    oldProductId: $oldPurchase")
        LoggerImpl.iR("[HiveIAP] OneStoreHelper purchaseFlow")
        /**
         * The reconnect wait runs on the IO context. On failure the listener gets code 2 and no
         * purchase data, and the flow stops.
         */
        CoroutineScope(ioDispatcher).launch {
            if (!isConnected) {
                if (!awaitStartConnection()) {
                    LoggerImpl.e("[HiveIAP] OneStoreHelper purchaseFlow reconnect failed")
                    val result = IapResult.newBuilder()
                        .setResponseCode(2)
                        .setMessage("OneStoreHelper purchaseFlow reconnect failed")
                        .build()
                    listener.invoke(result, null)
                    return@launch
                }
            }
            val builder = PurchaseFlowParams.newBuilder().apply {
                setProductId(productDetail.productId)// Product ID Info
                setProductType(productDetail.type)// Product Type Info
                setProductName(productDetail.title) // Product Name Info
                payload?.let { setDeveloperPayload(it) }
                gameUserId?.let { setGameUserId(it) }
                // When an existing purchase is given, the flow becomes a subscription change that
                // carries that purchase's token and proration mode 1.
                oldPurchase?.let {
                    setSubscriptionUpdateParams(PurchaseFlowParams.SubscriptionUpdateParams.newBuilder().apply {
                        setOldPurchaseToken(it.purchaseToken)
                        setProrationMode(1)
                    }.build())
                }
            }

            val purchaseFlowParams = builder.build()

            // The built params, product, payload and listener are handed to the flow closure,
            // which runs on the main dispatcher.
            withContext(
                mainDispatcher,
                OneStoreHelperPurchaseFlowClosure1x1(this@OneStoreHelper, activity, purchaseFlowParams, productDetail, payload, listener)
            )
        }
    }

    suspend fun awaitQueryPurchases(productType: String): Pair<IapResult, List<PurchaseData>?> {
        // Suspends for the purchases of one product type. The reconnect check runs on IO, and a
        // failed reconnect resumes with code 2 and a null list; otherwise the query closure runs
        // on main with the continuation.
        return suspendCancellableCoroutine { continuation ->
            LoggerImpl.i("[HiveIAP] OneStoreHelper queryPurchases")

            CoroutineScope(ioDispatcher).launch {
                if (!isConnected) {
                    if (!awaitStartConnection()) {
                        LoggerImpl.e("[HiveIAP] OneStoreHelper queryPurchases reconnect failed")
                        val result = IapResult.newBuilder()
                            .setResponseCode(2)
                            .setMessage("OneStoreHelper queryPurchases reconnect failed")
                            .build()
                        if (continuation.isActive) continuation.resume(Pair(result, null))
                        return@launch
                    }
                }
                withContext(
                    mainDispatcher,
                    OneStoreHelperAwaitQueryPurchasesClosure2x1x1(this@OneStoreHelper, productType, continuation)
                )
            }
        }
    }

    suspend fun awaitConsumePurchase(productId: String?): Pair<IapResult, PurchaseData?> {
        return suspendCancellableCoroutine { continuation ->
            LoggerImpl.i("[HiveIAP] OneStoreHelper awaitConsumePurchase: $productId")
            CoroutineScope(ioDispatcher).launch {
                // Lists in-app purchases and picks the first one whose productId equals the
                // argument. A failed listing leaves the list null, which falls through to the
                // not-owned result just like an unmatched id. For example, asking for "gem_100"
                // when only "gem_500" is owned resumes with code 8 and a null purchase.
                val queryPurchaseResult = awaitQueryPurchases(productType = "inapp")
                val purchaseData = queryPurchaseResult.second?.find { it.productId == productId }

                purchaseData?.let {
                    LoggerImpl.dL("[HiveIAP] OneStoreHelper find PurchaseData inapp type: (${it.productId})\n    ${it.originalJson}")
                    LoggerImpl.dR("[HiveIAP] OneStoreHelper find PurchaseData inapp type: (${it.productId})")
                    // A match goes to the consume closure on the main dispatcher along with the
                    // continuation; returning here skips the not-owned result.
                    withContext(
                        mainDispatcher,
                        OneStoreHelperAwaitConsumePurchaseClosure2x1x2x1(it, this@OneStoreHelper, continuation)
                    )
                    return@launch
                }

                val result = IapResult.newBuilder()
                    .setResponseCode(8)
                    .setMessage("OneStoreHelper awaitConsumePurchase item not owned: $productId")
                    .build()
                if (continuation.isActive) continuation.resume(Pair(result, null))
            }
        }
    }

    suspend fun awaitAcknowledgePurchase(productId: String?): Pair<IapResult, PurchaseData?> {
        return suspendCancellableCoroutine { continuation ->
            LoggerImpl.i("[HiveIAP] OneStoreHelper awaitAcknowledgePurchase: $productId")
            CoroutineScope(ioDispatcher).launch {
                // Same lookup as awaitConsumePurchase, but over subscription purchases; a match is
                // handed to the acknowledge closure on the main dispatcher.
                val queryPurchaseResult = awaitQueryPurchases(productType = "subscription")
                val purchaseData =
                    queryPurchaseResult.second?.find { it.productId == productId}

                purchaseData?.let {
                    LoggerImpl.dL("[HiveIAP] OneStoreHelper find PurchaseData subscription type: (${it.productId})\n    ${it.originalJson}")
                    LoggerImpl.dR("[HiveIAP] OneStoreHelper find PurchaseData subscription type: (${it.productId})")
                    withContext(
                        mainDispatcher,
                        OneStoreHelperAwaitAcknowledgePurchaseClosure2x1x2x1(it, this@OneStoreHelper, continuation)
                    )
                    return@launch
                }

                val result = IapResult.newBuilder()
                    .setResponseCode(8)
                    .setMessage("OneStoreHelper awaitConsumePurchase item not owned: $productId")
                    .build()
                if (continuation.isActive) continuation.resume(Pair(result, null))
            }
        }
    }

    fun handleErrorCode(activity: Activity, iapResult: IapResult) {
        // Only the need-login and need-update codes start a recovery flow; any other code is
        // ignored.
        when (iapResult.responseCode) {
            PurchaseClient.ResponseCode.RESULT_NEED_LOGIN -> launchSignInFlow(activity)
            PurchaseClient.ResponseCode.RESULT_NEED_UPDATE -> launchUpdateOrInstallFlow(activity)
        }
    }

    private fun launchUpdateOrInstallFlow(activity: Activity) {
        LoggerImpl.i("[HiveIAP] OneStoreHelper RESULT_NEED_UPDATE, launchUpdateOrInstallFlow")
        CoroutineScope(mainDispatcher).launch {
            // The result of the update or install flow is only logged and is not passed back to
            // any caller.
            getPurchaseClient().launchUpdateOrInstallFlow(activity) {
                LoggerImpl.d("[HiveIAP] OneStoreHelper launchUpdateOrInstallFlow Result: ${it.responseCode} (${it.message})")
            }
        }
    }

    private fun launchSignInFlow(activity: Activity) {
        LoggerImpl.i("[HiveIAP] OneStoreHelper RESULT_NEED_LOGIN, launchSignInFlow")
        // The sign-in flow closure runs on the main dispatcher with the given activity.
        CoroutineScope(mainDispatcher).launch(block = OneStoreHelperLaunchSignInFlowClosure(activity))
    }

    /**
     * Calls getStoreInfoAsync on the main dispatcher and hands the continuation to the store-info
     * closure. Unlike awaitStartConnection and queryProductDetails, this method has no catch
     * block.
     */
    suspend fun awaitGetStoreInfo(): String? {
        return suspendCancellableCoroutine { continuation ->
            CoroutineScope(mainDispatcher).launch {
                getPurchaseClient().getStoreInfoAsync(OneStoreHelperAwaitGetStoreInfoClosure2x1x1(continuation))
            }
        }
    }
}
