/*
 * Resumes the coroutine waiting on a ONE store product-details query with the returned list,
 * calling handleErrorCode first when the result is a failure.
 */
package com.galvivo.iapv4.market.onestore

import com.gaa.sdk.iap.IapResult
import com.gaa.sdk.iap.ProductDetail
import com.gaa.sdk.iap.ProductDetailsListener
import com.galvivo.logger.LoggerImpl

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

/**
 * 상품 상세 정보 조회 완료 콜백을 처리하는 리스너 클래스
 */
internal class OneStoreHelperQueryProductDetailsClosure2x1x1(
    private val helper: OneStoreHelper,
    private val cont: CancellableContinuation<List<ProductDetail>?>,
) : ProductDetailsListener {
    override fun onProductDetailsResponse(iapResult: IapResult, productDetailList: List<ProductDetail>?) {
        LoggerImpl.d("[HiveIAP] OneStoreHelper queryProductDetailsAsync Result: ${iapResult.responseCode} (${iapResult.message})")

        if (iapResult.isFailure) {
            helper.handleErrorCode(helper.activity, iapResult)

            // On failure the list, which may be null, is still passed through. The isActive check
            // stops a cancelled or already resumed continuation from being resumed again, which
            // would throw.
            if (cont.isActive) cont.resume(productDetailList)
        } else {
            if (cont.isActive) cont.resume(productDetailList)
        }
    }
}
