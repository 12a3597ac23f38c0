/*
 * Bridges the callback-based product details query into a coroutine. The listener holds a
 * CancellableContinuation and resumes it with the returned list on OK, or with null on any other
 * code.
 */
package com.galvivo.iapv4.market.google

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.galvivo.logger.LoggerImpl
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

// Resumes the waiting coroutine with the product details, or null when the query failed.
internal class PlayStoreHelperQueryProductDetailsAsyncClosure2x2x1(
    private val cont: CancellableContinuation<List<ProductDetails>?>
) : ProductDetailsResponseListener {
    override fun onProductDetailsResponse(
        billingResult: BillingResult,
        productDetails: MutableList<ProductDetails>
    ) {
        LoggerImpl.d(
            "[HiveIAP] PlayStoreHelper queryProductDetailsAsync Result: ${billingResult.responseCode} (${billingResult.debugMessage})"
        )
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            // Checking isActive skips a continuation that was cancelled or already completed,
            // since resuming a completed one throws.
            if (cont.isActive) {
                cont.resume(productDetails)
            }
        } else {
            if (cont.isActive) {
                // Failure collapses to null, so the caller cannot see which code failed. An OK
                // response with an empty list still resumes with that empty list.
                cont.resume(null)
            }
        }
    }
}
