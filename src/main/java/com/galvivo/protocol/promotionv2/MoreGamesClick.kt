/*
 * Reports the exit dialog button through PromotionV2. The caller's body is sent as it is, and only
 * result_code and result_message come back.
 */
package com.galvivo.protocol.promotionv2

import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

/** Which button the player chose on the exit dialog (type_button). */
class MoreGamesClick : PromotionV2() {
    lateinit var response: MoreGamesClickResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.PromotionV2.moreGamesClick
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = MoreGamesClickResponse(coreResponse)
    }

    /**
     * Adds no fields; success means result_code 200.
     */
    class MoreGamesClickResponse(coreResponse: Response) : PromotionV2Response(coreResponse)
}
