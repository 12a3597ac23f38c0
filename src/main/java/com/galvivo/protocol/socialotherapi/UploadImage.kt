/*
 * Sends an image-upload request to its URL through SocialOtherApi, which encodes the body by
 * requestType. The reply is parsed into response when toResponse is called.
 */
package com.galvivo.protocol.socialotherapi

import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

class UploadImage() : SocialOtherApi() {

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialOtherApi.uploadImage

        return super.toCoreRequest()
    }

    /**
     * Unset until toResponse runs; reading it earlier throws.
     */
    lateinit var response: UploadImagedResponse
        private set

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)

        response = UploadImagedResponse(coreResponse)
    }

    class UploadImagedResponse(coreResponse: Response) : SocialOtherApiResponse(coreResponse) {
    }
}
