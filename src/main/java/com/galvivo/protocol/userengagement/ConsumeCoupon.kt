/*
 * Sends a coupon-consume call as JSON. UserEngagement calls putCI on jsonBody and serializes it
 * before sending. The reply only counts as a success when its "code" is 100.
 */
package com.galvivo.protocol.userengagement

import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

class ConsumeCoupon : UserEngagement() {

    lateinit var response: ConsumeCouponResponse
        private set

    override fun toCoreRequest(): Request {
        super.coreRequest.url = UrlManager.UserEngagement.consumeCoupon
        super.coreRequest.contentType = Request.ContentType.JSON
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        // response is lateinit, so reading it before this runs throws.
        this.response = ConsumeCouponResponse(coreResponse)
    }

    class ConsumeCouponResponse(coreResponse: Response) : UserEngagement.UserEngagementResponse(coreResponse)

}
