/*
 * Posts the counted sessions, with the app and device ids, to activeuser/sessionLog. toCoreRequest
 * sets the URL before ActiveUser encodes the body, and the answer holds only errno and error.
 */
package com.galvivo.protocol.activeuser

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

/**
 * Sends the play sessions counted on the device since the last report.
 */
class SessionLog : ActiveUser() {
    init {
        jsonBody.put(HiveKeys.KEY_api)
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_sessions)
    }

    lateinit var response: SessionLogResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.ActiveUser.sessionLog
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        // Assigned only here; reading response before an answer throws.
        response = SessionLogResponse(coreResponse)
    }

    class SessionLogResponse(coreResponse: Response) : ActiveUserResponse(coreResponse)
}
