/*
 * Sends a banner click to the promotion log through PromotionV2. The caller's body goes out
 * unchanged, and the answer gives only result_code and result_message.
 */
package com.galvivo.protocol.promotionv2

import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

/** Logs that a promotion banner was clicked (pid, bucket, group). */
class NewsLogClickBanner : PromotionV2() {
    lateinit var response: NewsLogClickBannerResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.PromotionV2.newsLogClickBanner
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = NewsLogClickBannerResponse(coreResponse)
    }

    /**
     * Adds no fields; success means result_code 200.
     */
    class NewsLogClickBannerResponse(coreResponse: Response) : PromotionV2Response(coreResponse)
}
