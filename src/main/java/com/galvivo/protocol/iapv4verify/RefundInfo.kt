package com.galvivo.protocol.iapv4verify

import androidx.annotation.Keep
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager
import org.json.JSONArray

/** The account's refunded purchases that it has to pay back before playing on. */
@Keep
class RefundInfo : IapV4Verify() {
    lateinit var response: RefundInfoResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.IapV4Verify.refundInfo
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = RefundInfoResponse(coreResponse)
    }

    /** refundList: each refund's refund_idx, market_pid, title, price and currency. */
    class RefundInfoResponse(coreResponse: Response) : IapV4Verify.IapV4VerifyResponse(coreResponse) {
        val refundList: JSONArray = contentJSONObject.optJSONArray("refund_list") ?: JSONArray()
    }
}
