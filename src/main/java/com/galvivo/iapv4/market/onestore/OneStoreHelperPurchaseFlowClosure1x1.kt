/*
 * Starts a ONE store purchase flow and handles its launch outcome. A successful launch does not
 * call the callback here. Instead it stores a PurchaseFlowListener, which the purchase-update
 * handler later matches by product ID and payload. A failed launch is reported through
 * handleErrorCode, and the callback receives that result with null purchase data. Any throwable
 * from the launch becomes a built result with response code 3, which is passed to the callback.
 */
package com.galvivo.iapv4.market.onestore

import android.app.Activity

import com.gaa.sdk.iap.IapResult
import com.gaa.sdk.iap.ProductDetail
import com.gaa.sdk.iap.PurchaseData
import com.gaa.sdk.iap.PurchaseFlowParams
import com.galvivo.logger.LoggerImpl

import kotlinx.coroutines.CoroutineScope

/**
 * 구매 플로우 실행을 위한 클래스
 */
internal class OneStoreHelperPurchaseFlowClosure1x1(
    private val helper: OneStoreHelper,
    private val activity: Activity,
    private val params: PurchaseFlowParams,
    private val detail: ProductDetail,
    private val payload: String?,
    private val listener: ((iapResult: IapResult, purchase: PurchaseData?) -> Unit),
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val launchPurchaseFlowResult =
                helper.getPurchaseClient().launchPurchaseFlow(activity, params)

            LoggerImpl.d(
                "HiveIAP] OneStoreHelper purchaseFlow launchPurchaseFlow Result: " +
                        launchPurchaseFlowResult.responseCode +
                        " (" +
                        launchPurchaseFlowResult.message +
                        ")"
            )

            if (launchPurchaseFlowResult.isSuccess) {
                // This replaces any earlier pending listener, so only the latest purchase flow can
                // receive its result.
                helper.purchaseListener =
                    OneStoreHelper.PurchaseFlowListener(detail, payload, listener)
            } else {
                helper.handleErrorCode(activity, launchPurchaseFlowResult)
                listener.invoke(launchPurchaseFlowResult, null)
            }
        } catch (ex: Throwable) {
            LoggerImpl.e("[HiveIAP] OneStoreHelper purchaseFlow launchPurchaseFlow exception: $ex")
            // The callback never sees the exception itself, only this built code and message.
            val iapResult = IapResult.newBuilder()
                .setResponseCode(3)
                .setMessage("OneStoreHelper purchaseFlow launchPurchaseFlow exception")
                .build()

            listener.invoke(iapResult, null)
        }
    }
}
