/*
 * Sends the appid, did, vid and the ad and night push choices to the agreement-set push endpoint.
 * The reply carries only the errno and error that PushResponse parses.
 */
package com.galvivo.protocol.push

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

internal class AgreeV1Set : Push() {

    lateinit var response: AgreeV1SetResponse
        private set

    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_vid)
        jsonBody.put(HiveKeys.KEY_ad_push)
        jsonBody.put(HiveKeys.KEY_night_push)
    }

    override fun toCoreRequest(): Request {
        // The URL is set before super.toCoreRequest so that the base chain builds the request with
        // it.
        coreRequest.url = UrlManager.Push.agreeV1Set
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        this.response = AgreeV1SetResponse(coreResponse)
    }

    internal class AgreeV1SetResponse(coreResponse: Response) : PushResponse(coreResponse) {

    }
}
