/*
 * Sends the AuthV4 device-delete call with appid, player id and seq as body keys. The URL is set
 * before the base class builds the request. DeviceDeleteResponse adds nothing to AuthV4Response,
 * so the outcome comes only from the base result fields once toResponse fills the lateinit
 * response.
 */
package com.galvivo.protocol.authv4

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

class DeviceDelete : AuthV4() {
    lateinit var response: DeviceDeleteResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.deviceDelete
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = DeviceDeleteResponse(coreResponse)
    }
    class DeviceDeleteResponse : AuthV4Response {

        constructor(coreResponse: Response) : super(coreResponse)
    }

    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_player_id)
        jsonBody.put(HiveKeys.KEY_seq)
    }
}
