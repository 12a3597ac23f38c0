/*
 * Sends the install referrer to activeuser/referrer with the app's id and versions. The answer
 * carries only errno and error, which toResponse wraps in ReferrerResponse.
 */
package com.galvivo.protocol.activeuser

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

/**
 * Reports where the game was installed from (the install referrer).
 */
class Referrer : ActiveUser() {
    init {
        jsonBody.put(HiveKeys.KEY_api)
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_appversion)
        jsonBody.put(HiveKeys.KEY_app_version_display)
        jsonBody.put(HiveKeys.KEY_referrer)
    }

    /**
     * Assigned in toResponse, so it can be read only after Protocol.request has answered.
     */
    lateinit var response: ReferrerResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.ActiveUser.referrer
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = ReferrerResponse(coreResponse)
    }

    class ReferrerResponse(coreResponse: Response) : ActiveUserResponse(coreResponse)
}
