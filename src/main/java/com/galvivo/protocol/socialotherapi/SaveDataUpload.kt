/*
 * Sends a save-data upload request through SocialOtherApi, which encodes jsonBody according to
 * requestType. The reply becomes response after toResponse runs.
 */
package com.galvivo.protocol.socialotherapi

import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

class SaveDataUpload() : SocialOtherApi() {

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialOtherApi.saveDataUpload
        return super.toCoreRequest()
    }

    lateinit var response: SaveDataUploadResponse
        private set

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)

        response = SaveDataUploadResponse(coreResponse)
    }

    /**
     * Upload results are judged by errorCode alone; there are no extra fields.
     */
    class SaveDataUploadResponse(coreResponse: Response) : SocialOtherApiResponse(coreResponse)
}
