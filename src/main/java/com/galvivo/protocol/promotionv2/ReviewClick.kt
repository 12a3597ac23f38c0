/*
 * Reports the review dialog button through PromotionV2. The caller's body is sent unchanged, and
 * the answer holds only result_code and result_message.
 */
package com.galvivo.protocol.promotionv2

import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

/** The player's answer to the review dialog (type_button), for the server's review log. */
class ReviewClick : PromotionV2() {
    lateinit var response: ReviewClickResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.PromotionV2.reviewClick
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = ReviewClickResponse(coreResponse)
    }

    /**
     * Adds no fields to PromotionV2Response.
     */
    class ReviewClickResponse(coreResponse: Response) : PromotionV2Response(coreResponse)
}
