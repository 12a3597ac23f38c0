/*
 * Wraps the store's callback-based acknowledge call so a suspended caller gets its outcome as a
 * value. The held purchase data goes into acknowledge parameters and is sent through the helper's
 * purchase client. The listener then resumes the captured continuation with the store's result and
 * the returned purchase data.
 */
package com.galvivo.iapv4.market.onestore

import com.gaa.sdk.iap.AcknowledgeListener
import com.gaa.sdk.iap.AcknowledgeParams
import com.gaa.sdk.iap.IapResult
import com.gaa.sdk.iap.PurchaseData
import com.galvivo.logger.LoggerImpl
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.resume

// Acknowledges the purchase and resumes the continuation with the store's result and purchase data.
internal class OneStoreHelperAwaitAcknowledgePurchaseClosure2x1x2x1(
    private val purchaseData: PurchaseData,
    private val helper: OneStoreHelper,
    private val continuation: CancellableContinuation<Pair<IapResult, PurchaseData?>>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val acknowledgeParams = AcknowledgeParams.newBuilder().setPurchaseData(purchaseData).build()
        helper.getPurchaseClient().acknowledgeAsync(acknowledgeParams , object: AcknowledgeListener {
            override fun onAcknowledgeResponse(result: IapResult, data: PurchaseData?) {
                LoggerImpl.i("[HiveIAP] OneStoreHelper awaitAcknowledgePurchase Result: ${result.responseCode} (${result.message})")
                // Failures go to the helper's error handling first, but both branches resume with
                // the same pair, so callers must check the result themselves rather than catch an
                // exception.
                if (result.isFailure) {
                    helper.handleErrorCode(helper.activity, result)
                    // Resuming a continuation twice throws, so the isActive check skips the resume
                    // once the waiting caller was cancelled or already resumed.
                    if (continuation.isActive) {
                        continuation.resume(Pair(result, data))
                    }
                } else {
                    if (continuation.isActive) {
                        continuation.resume(Pair(result, data))
                    }
                }
            }
        })
    }
}
