/*
 * Sends a repayment verification request. It adds receipt, price, currency, request type, receipt
 * level, request time and refund index keys to the common verify keys. It targets the repayment
 * URL and wraps the reply in VerifyRepaymentResponse, which uses the shared parsing unchanged.
 */
package com.galvivo.protocol.iapv4verify

import androidx.annotation.Keep
import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

// web API

@Keep
class VerifyRepayment : IapV4Verify() {
    init {
        jsonBody.apply {
            put(HiveKeys.KEY_hiveiap_receipt)
            put(HiveKeys.KEY_price)
            put(HiveKeys.KEY_currency)
            put(HiveKeys.KEY_request_type)
            put(HiveKeys.KEY_receipt_level)
            put(HiveKeys.KEY_request_time_ms)
            put(HiveKeys.KEY_refund_idx)
        }
    }

    /**
     * Only toResponse assigns this. Reading it before a response arrives throws
     * UninitializedPropertyAccessException.
     */
    lateinit var response: VerifyRepaymentResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.IapV4Verify.verifyRepayment
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = VerifyRepaymentResponse(coreResponse)
    }

    class VerifyRepaymentResponse(coreResponse: Response) : IapV4Verify.IapV4VerifyResponse(coreResponse)
}
