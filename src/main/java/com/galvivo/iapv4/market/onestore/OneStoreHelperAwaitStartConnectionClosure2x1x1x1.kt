/*
 * Listens for the outcome of the store connection setup and reports it as a Boolean to a coroutine
 * waiting on the continuation. A failed setup or a later disconnect clears the helper's connected
 * flag, ends the client connection and drops the client reference. A successful setup marks the
 * helper connected and first fetches and stores the store code before resuming with true.
 */
package com.galvivo.iapv4.market.onestore

import com.gaa.sdk.iap.IapResult
import com.gaa.sdk.iap.PurchaseClientStateListener
import com.galvivo.logger.LoggerImpl
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.coroutines.resume

class OneStoreHelperAwaitStartConnectionClosure2x1x1x1 internal constructor(
    private val helper: OneStoreHelper,
    private val continuation: CancellableContinuation<Boolean>
) : PurchaseClientStateListener {
    override fun onSetupFinished(result: IapResult) {
        LoggerImpl.d("[HiveIAP] OneStoreHelper setup Result: ${result.responseCode} (${result.message})")
        // Work moves to a new scope on the helper's IO dispatcher because the success path calls
        // the suspending awaitGetStoreInfo, which this plain callback cannot call directly.
        CoroutineScope(helper.ioDispatcher).launch {
            if (!result.isSuccess) {
                LoggerImpl.e("[HiveIAP] OneStoreHelper connecting failed")
                helper.isConnected = false
                helper.handleErrorCode(helper.activity, result)
                // Ending the connection and nulling the client leaves the helper with no stale
                // client after a failed setup.
                helper.purchaseClient?.endConnection()
                helper.purchaseClient = null
                if (continuation.isActive) {
                    continuation.resume(false)
                }
            } else {
                helper.isConnected = true
                // The continuation is resumed only after the store code is stored on the helper,
                // so a caller that sees true can read it.
                val storeCode = helper.awaitGetStoreInfo()
                LoggerImpl.i("[HiveIAP] OneStoreHelper storeCode $storeCode")
                helper.storeCode = storeCode
                if (continuation.isActive) {
                    continuation.resume(true)
                }
            }
        }
    }

    /**
     * A disconnect can arrive after setup already resumed the continuation. In that case the
     * isActive check skips the resume, and only the connection state and client are cleared.
     */
    override fun onServiceDisconnected() {
        LoggerImpl.w("[HiveIAP] OneStoreHelper onServiceDisconnected")
        helper.isConnected = false
        helper.purchaseClient?.endConnection()
        helper.purchaseClient = null
        if (continuation.isActive) {
            continuation.resume(false)
        }
    }
}
