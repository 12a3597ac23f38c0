/*
 * Sends app, player, phone number, phone code and signature fields to the deviceModifyUser
 * endpoint and wraps the reply in DeviceModifyUserResponse, which adds no fields of its own.
 */
package com.galvivo.protocol.authv4

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

class DeviceModifyUser(): AuthV4() {
    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_player_id)
        jsonBody.put(HiveKeys.KEY_phone_number)
        jsonBody.put(HiveKeys.KEY_phone_code)
        jsonBody.put(HiveKeys.KEY_signature)
    }

    /**
     * The URL is set before the superclass call, so the request that call works on already targets
     * deviceModifyUser.
     */
    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.deviceModifyUser
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = DeviceModifyUserResponse(coreResponse)
    }

    lateinit var response: DeviceModifyUserResponse
        private set

    class DeviceModifyUserResponse(coreResponse: Response) : AuthV4Response(coreResponse) {}
}
