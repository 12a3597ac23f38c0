/*
 * Adapts the store-info callback so a coroutine waiting on a continuation receives the store code.
 */
package com.galvivo.iapv4.market.onestore

import com.gaa.sdk.iap.IapResult
import com.gaa.sdk.iap.StoreInfoListener
import com.galvivo.logger.LoggerImpl
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class OneStoreHelperAwaitGetStoreInfoClosure2x1x1(private val continuation: CancellableContinuation<String>) : StoreInfoListener {
    override fun onStoreInfoResponse(result: IapResult, storeCode: String) {
        LoggerImpl.d("[HiveIAP] OneStoreHelper awaitGetStoreInfo Result: ${result.responseCode} (${result.message})")
        // The store code is passed on whatever the response code is, so a failure shows only in
        // the debug log.
        if (continuation.isActive) {
            continuation.resume(storeCode)
        }
    }
}
