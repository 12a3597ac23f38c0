/*
 * Sends a save-data delete request through SocialOtherApi, whose requestType decides how the body
 * is encoded. The parsed reply is kept in response once toResponse runs.
 */
package com.galvivo.protocol.socialotherapi

import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

class SaveDataDelete() : SocialOtherApi() {

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialOtherApi.saveDataDelete
        return super.toCoreRequest()
    }

    lateinit var response: SaveDataDeleteResponse
        private set

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)

        response = SaveDataDeleteResponse(coreResponse)
    }

    /**
     * Adds no fields, so callers read only errorCode, errorMsg and isSuccess.
     */
    class SaveDataDeleteResponse(coreResponse: Response) : SocialOtherApiResponse(coreResponse)
}
