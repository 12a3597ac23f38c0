/*
 * Sends a save-data download request to its own URL, with body encoding left to
 * SocialOtherApi.toCoreRequest. The reply is wrapped in response only when toResponse is called.
 */
package com.galvivo.protocol.socialotherapi

import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

class SaveDataDownload() : SocialOtherApi() {

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialOtherApi.saveDataDownload
        return super.toCoreRequest()
    }

    lateinit var response: SaveDataDownloadResponse
        private set

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)

        response = SaveDataDownloadResponse(coreResponse)
    }

    /**
     * Nothing beyond the shared error_code and error_msg parsing is read.
     */
    class SaveDataDownloadResponse(coreResponse: Response) : SocialOtherApiResponse(coreResponse)
}
