/*
 * Wraps one purchase attempt as a suspending closure over a CoroutineScope, so a helper can run it
 * inside a coroutine. It calls launchBillingFlow on the helper's billing client. An OK result
 * installs a PurchaseFlowListener on the helper, carrying the product details, account id and
 * callback, and the purchase outcome arrives later through it. Any other response code, or any
 * thrown exception, goes straight to the callback with a null purchase.
 */
package com.galvivo.iapv4.market.google

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.galvivo.logger.LoggerImpl
import kotlinx.coroutines.CoroutineScope

// Launches the billing flow and, on success, waits for the purchase through PurchaseFlowListener.
internal class PlayStoreHelperPurchaseFlowClosure1x1(
    private val helper: PlayStoreHelper,
    private val activity: Activity,
    private val params: BillingFlowParams,
    private val details: ProductDetails,
    private val obfuscatedAccountId: String,
    private val listener: (BillingResult, Purchase?) -> Unit
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val result = helper.billingClient.launchBillingFlow(activity, params)
            LoggerImpl.d(
                "HiveIAP] PlayStoreHelper purchaseFlow launchBillingFlow Result: ${result.responseCode} (${result.debugMessage})"
            )
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                // Assigning the field replaces whatever listener an earlier flow left on the
                // helper, so only the latest flow's callback stays attached.
                helper.purchaseListener = PlayStoreHelper.PurchaseFlowListener(
                    details, obfuscatedAccountId, listener
                )
            } else {
                // No listener is installed on this path, so the callback receives this one result
                // for the attempt.
                listener.invoke(result, null)
            }
        } catch (e: Throwable) {
            LoggerImpl.e("[HiveIAP] PlayStoreHelper purchaseFlow launchBillingFlow exception: $e")
            // Catching Throwable and building a BILLING_UNAVAILABLE result means callers always
            // get a BillingResult through the callback instead of an exception.
            val result = BillingResult.newBuilder()
                .setResponseCode(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE)
                .setDebugMessage("PlayStoreHelper purchaseFlow launchBillingFlow exception")
                .build()
            listener.invoke(result, null)
        }
    }
}
