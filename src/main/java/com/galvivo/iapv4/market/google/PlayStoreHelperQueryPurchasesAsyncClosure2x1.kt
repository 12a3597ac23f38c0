/*
 * Bridges the callback-based purchases query into a coroutine through a CancellableContinuation.
 * Unlike the product details bridge, it keeps the BillingResult in the pair, so the waiting caller
 * sees the response code on failure as well as success.
 */
package com.galvivo.iapv4.market.google

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.galvivo.logger.LoggerImpl
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

// Resumes the waiting coroutine with the billing result and the purchases, or null purchases on failure.
internal class PlayStoreHelperQueryPurchasesAsyncClosure2x1(
    private val cont: CancellableContinuation<Pair<BillingResult, List<Purchase>?>>
) : PurchasesResponseListener {
    override fun onQueryPurchasesResponse(
        billingResult: BillingResult,
        purchaseList: MutableList<Purchase>
    ) {
        LoggerImpl.d(
            "HiveIAP] PlayStoreHelper queryPurchasesAsync Result: ${billingResult.responseCode} (${billingResult.debugMessage})"
        )

        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            // On OK the second element is the returned list, which may be empty when nothing is
            // owned.
            if (cont.isActive) cont.resume(Pair(billingResult, purchaseList))
        } else {
            // A null list marks failure, while the first element still carries the code and debug
            // message.
            if (cont.isActive) cont.resume(Pair(billingResult, null))
        }
    }
}
