/*
 * Sends the AuthV4 delete-user device call with appid, player id and signature as body keys.
 * toCoreRequest sets the URL before the base class builds the request. DeviceDeleteUserResponse
 * adds nothing of its own, so callers read only the base result after toResponse fills the
 * lateinit response.
 */
package com.galvivo.protocol.authv4

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

class DeviceDeleteUser : AuthV4() {
    lateinit var response: DeviceDeleteUserResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.deviceDeleteUser
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = DeviceDeleteUserResponse(coreResponse)
    }
    class DeviceDeleteUserResponse : AuthV4Response {

        constructor(coreResponse: Response) : super(coreResponse)
    }

    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_player_id)
        jsonBody.put(HiveKeys.KEY_signature)
    }
}
