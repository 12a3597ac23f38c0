/*
 * Sends a request to the fixed socialConnect URL using the base class body encoding, and wraps the
 * reply so that its success follows error_code.
 */
package com.galvivo.protocol.socialapi

import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

class SocialConnect() : SocialApi() {
    internal override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialApi.socialConnect
        return super.toCoreRequest()
    }

    internal override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = SocialConnectResponse(coreResponse)
    }

    /**
     * Assigned only in toResponse, so reading it before then throws.
     */
    lateinit var response: SocialConnectResponse
        private set
    class SocialConnectResponse(coreResponse: Response) : SocialApi.SocialApiResponse(coreResponse)
}
