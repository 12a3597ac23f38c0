/*
 * Wraps the store's callback-based consume call so a suspended caller gets its outcome as a value.
 * The held purchase data is built into consume parameters and sent through the helper's purchase
 * client. When the listener fires, it logs the response and resumes the captured continuation with
 * the store's result and purchase data.
 */
package com.galvivo.iapv4.market.onestore

import com.gaa.sdk.iap.ConsumeListener
import com.gaa.sdk.iap.ConsumeParams
import com.gaa.sdk.iap.IapResult
import com.gaa.sdk.iap.PurchaseData
import com.galvivo.logger.LoggerImpl
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.resume

// Consumes the purchase and resumes the continuation with the store's result and purchase data.
internal class OneStoreHelperAwaitConsumePurchaseClosure2x1x2x1(
    private val purchaseData: PurchaseData,
    private val helper: OneStoreHelper,
    private val continuation: CancellableContinuation<Pair<IapResult, PurchaseData?>>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val consumeParams = ConsumeParams.newBuilder().setPurchaseData(purchaseData).build()
        helper.getPurchaseClient().consumeAsync(consumeParams, object: ConsumeListener {
            override fun onConsumeResponse(result: IapResult, data: PurchaseData?) {
                LoggerImpl.i("[HiveIAP] OneStoreHelper awaitConsumePurchase Result: ${result.responseCode} (${result.message})")
                // A failed consume is reported to the helper's error handling before resuming, yet
                // the caller still gets the failed result and possibly null data rather than an
                // exception.
                if (result.isFailure) {
                    helper.handleErrorCode(helper.activity, result)
                    if (continuation.isActive) {
                        continuation.resume(Pair(result, data))
                    }
                } else {
                    // The isActive check keeps a cancelled or already resumed continuation from
                    // being resumed again, which would throw.
                    if (continuation.isActive) {
                        continuation.resume(Pair(result, data))
                    }
                }
            }
        })
    }
}
