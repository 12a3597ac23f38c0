/*
 * Handles a ONE store purchase-update result inside a coroutine: it logs the result, reports
 * failures through handleErrorCode, then routes the purchases. If helper.purchaseListener holds a
 * pending purchase, it works on the main dispatcher. There it delivers the first purchase whose
 * product ID and developer payload match, then clears the listener. When nothing matches, it calls
 * iapUpdatedListener instead. With no pending listener, successful purchases are only logged, and
 * iapUpdatedListener is called on the main dispatcher.
 */
package com.galvivo.iapv4.market.onestore

import com.gaa.sdk.iap.IapResult
import com.gaa.sdk.iap.PurchaseData
import com.galvivo.logger.LoggerImpl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

/**
 * 구매 결과 처리를 위한 클래스
 */
internal class OneStoreHelperGetPurchaseClientClientClosure1x1x1(
    private val iapResult: IapResult,
    private val helper: OneStoreHelper,
    private val purchaseDataList: MutableList<PurchaseData>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        LoggerImpl.i("[HiveIAP] OneStoreHelper iapResult: ${iapResult.responseCode} (${iapResult.message})")
        // Error reporting runs before either branch, so a failed result is still passed on below
        // as well.
        if (iapResult.isFailure) {
            helper.handleErrorCode(helper.activity, iapResult)
        }

        // The listener is read once into a local, so the checks below keep using this instance
        // even after helper.purchaseListener is set to null.
        val listener = helper.purchaseListener

        if (listener != null) {
            withContext(helper.mainDispatcher) {
                // For example, with a pending purchase for product A and payload p1, and a list of
                // [B/p1, A/p1], B is skipped and A is delivered.
                if (iapResult.isSuccess && purchaseDataList != null) {
                    for (purchaseData in purchaseDataList) {
                        LoggerImpl.iL("[HiveIAP] OneStoreHelper Purchase State Updated $purchaseData")
                        LoggerImpl.iR("[HiveIAP] OneStoreHelper Purchase State Updated ")

                        // 진행 중인 구매와 일치하는 결과만 구매 리스너로 전달
                        if (listener.productDetail.productId == purchaseData.productId &&
                            listener.payload == purchaseData.developerPayload
                        ) {
                            listener.outerListener(iapResult, purchaseData)
                            // Clearing the listener ends the pending purchase, so later updates go
                            // to iapUpdatedListener.
                            helper.purchaseListener = null
                            // Only the first match is delivered, and the rest of the list is left
                            // unprocessed here.
                            return@withContext
                        }
                    }

                    LoggerImpl.iL(
                        "[HiveIAP] OneStoreHelper PurchaseUpdated queued interwork://iap/iapupdated : " +
                                purchaseDataList
                            .toString() + " \nbut now Purchasing!"
                    )
                    LoggerImpl.iR("[HiveIAP] OneStoreHelper PurchaseUpdated queued interwork://iap/iapupdated \nbut now Purchasing!")
                    // When nothing matched, the listener stays set and the update goes to the
                    // general listener.
                    helper.iapUpdatedListener()
                } else {
                    // A failure or a null list also ends the pending purchase, with null purchase
                    // data.
                    listener.outerListener(iapResult, null)
                    helper.purchaseListener = null
                }
            }
        } else {
            if (iapResult.isSuccess && purchaseDataList != null) {
                purchaseDataList.forEach {
                    LoggerImpl.iL("[HiveIAP] OneStoreHelper PurchaseUpdated queued interwork://iap/iapupdated : " + it.toString() + " \nbut now Purchasing!")
                    LoggerImpl.iR("[HiveIAP] OneStoreHelper PurchaseUpdated queued interwork://iap/iapupdated \nbut now Purchasing!")
                }
            }

            withContext(helper.mainDispatcher) {
                helper.iapUpdatedListener()
            }
        }
    }
}
