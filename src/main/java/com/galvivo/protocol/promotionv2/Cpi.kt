package com.galvivo.protocol.promotionv2

import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

/** Reports the install (and the deferred deep link, when there is one) once per account generation. */
class Cpi : PromotionV2() {
    lateinit var response: CpiResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.PromotionV2.cpi
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = CpiResponse(coreResponse)
    }

    class CpiResponse(coreResponse: Response) : PromotionV2Response(coreResponse)
}
