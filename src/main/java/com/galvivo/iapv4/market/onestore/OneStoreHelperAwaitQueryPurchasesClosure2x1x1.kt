/*
 * Wraps the store's callback-based purchase query for one product type so a suspended caller
 * receives the outcome as a value. The helper's purchase client runs the query, and the listener
 * resumes the captured continuation with the result and the possibly null purchase list.
 */
package com.galvivo.iapv4.market.onestore

import com.gaa.sdk.iap.IapResult
import com.gaa.sdk.iap.PurchaseData
import com.gaa.sdk.iap.QueryPurchasesListener
import com.galvivo.logger.LoggerImpl
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.resume

// Queries the purchases of the given product type and resumes the continuation with the result.
internal class OneStoreHelperAwaitQueryPurchasesClosure2x1x1(
    private val helper: OneStoreHelper,
    private val productType: String,
    private val continuation: CancellableContinuation<Pair<IapResult, List<PurchaseData>?>>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        helper.getPurchaseClient().queryPurchasesAsync(productType, object: QueryPurchasesListener {
            override fun onPurchasesResponse(result: IapResult, purchases: List<PurchaseData>?) {
                LoggerImpl.d("[HiveIAP] OneStoreHelper queryPurchases Result: ${result.responseCode} (${result.message})")
                // On failure, the helper's error handling runs first. Both branches then resume
                // with the same pair, so an empty or null list alone does not tell the caller
                // whether the query failed.
                if (result.isFailure) {
                    helper.handleErrorCode(helper.activity, result)
                    // The isActive check avoids resuming a cancelled or already resumed
                    // continuation, which would throw.
                    if (continuation.isActive) {
                        continuation.resume(Pair(result, purchases))
                    }
                } else {
                    if (continuation.isActive) {
                        continuation.resume(Pair(result, purchases))
                    }
                }
            }
        })
    }
}
