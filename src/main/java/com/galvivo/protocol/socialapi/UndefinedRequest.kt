/*
 * Sends a request whose URL depends on subPath, then wraps the reply in a response that shares the
 * base error_code check.
 */
package com.galvivo.protocol.socialapi

import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

class UndefinedRequest() : SocialApi() {
    internal override fun toCoreRequest(): Request {
        // A blank subPath, including one of spaces only, targets deviceRegistered; otherwise
        // subPath is appended to undefinedRequest with no separator added.
        coreRequest.url = if (subPath.isBlank()) UrlManager.SocialApi.deviceRegistered
        else UrlManager.SocialApi.undefinedRequest + subPath

        return super.toCoreRequest()
    }

    internal override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = UndefinedRequestResponse(coreResponse)
    }

    lateinit var response: UndefinedRequestResponse
        private set
    class UndefinedRequestResponse(coreResponse: Response) : SocialApi.SocialApiResponse(coreResponse)
}
