package com.galvivo.promotion

import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.putCI
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.ProtocolResponse
import com.galvivo.protocol.UrlManager

/** Counts one use of a promotion screen (api_name, e.g. "news") for the player or the device. */
class IncreaseCountProtocol : ProtocolRequest() {
    lateinit var response: ProtocolResponse
        private set

    override fun toCoreRequest(): Request {
        jsonBody.putCI()
        coreRequest.url = UrlManager.Promotion.increaseCount
        coreRequest.body = jsonBody.toString().toByteArray()
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = ProtocolResponse(coreResponse)
    }
}
