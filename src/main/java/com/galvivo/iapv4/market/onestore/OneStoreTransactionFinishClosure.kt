/*
 * Finishes a OneStore transaction for one market product ID, as a suspendable closure run with a
 * coroutine scope. It acknowledges a purchase whose product type isn't "inapp" and consumes one
 * that is, then builds a receipt only when the billing call succeeds and returns a purchase. The
 * response code becomes a ResultAPI that IapV4Impl.onTransactionFinish gets along with the receipt
 * and listener.
 */
package com.galvivo.iapv4.market.onestore

import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.iapv4.IapV4Impl
import com.galvivo.logger.LoggerImpl
import kotlinx.coroutines.CoroutineScope

internal class OneStoreTransactionFinishClosure(
    private val marketPid: String,
    private val listener: IAPV4.IAPV4TransactionFinishListener?
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Both lookups must succeed; if either is null, no billing call is made.
        val oneStoreProduct = OneStore.oneStoreProducts[marketPid]
        val product = OneStore.getProductInfo(marketPid)

        var error: Int
        var receipt: IAPV4.IAPV4Receipt? = null

        if (oneStoreProduct == null || product == null) {
            // An unknown product is reported through the generic failure branch below
            error = 4
        } else {
            // Any type other than exactly "inapp" takes the acknowledge path.
            val (billingResult, purchase) = if (oneStoreProduct.productDetail.type != "inapp") {
                OneStore.oneStoreHelper.awaitAcknowledgePurchase(marketPid)
            } else {
                OneStore.oneStoreHelper.awaitConsumePurchase(marketPid)
            }

            if (billingResult.isSuccess && purchase != null) {
                receipt = OneStoreReceipt(
                    product,
                    purchase,
                    OneStore.oneStoreHelper.storeCode
                )
            }
            // Every branch assigns error before the result mapping reads it.
            error = billingResult.responseCode
        }

        //<editor-fold desc="result">
        val api: ResultAPI
        when (error) {
            0 -> {
                val description = "[HiveIAP] OneStore transactionFinish successful"
                LoggerImpl.i(description)
                api = ResultAPI(0, ResultAPI.Code.Success, description)
            }
            8 -> {
                val description =
                    "[HiveIAP] OneStore transactionFinish - not owned purchase item : $marketPid"
                LoggerImpl.d(description)
                api = ResultAPI(10, ResultAPI.Code.IAPV4OneStoreFinishFail, description)
            }
            else -> {
                // Covers the code 4 set for an unknown product and every other response code
                // except 0 and 8.
                val description = "[HiveIAP] OneStore transactionFinish consume failed: $error"
                LoggerImpl.w(description)
                api = ResultAPI(-8, ResultAPI.Code.IAPV4OneStoreFinishFail, description)
            }
        }
        //</editor-fold>

        IapV4Impl.onTransactionFinish(api, marketPid, receipt, listener)
    }
}
