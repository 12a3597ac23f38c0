/*
 * Sends app, player, seq and device-name fields to the deviceModify endpoint and wraps the reply
 * in DeviceModifyResponse, which adds nothing to the AuthV4Response it extends.
 */
package com.galvivo.protocol.authv4

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

class DeviceModify() : AuthV4() {
    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_player_id)
        jsonBody.put(HiveKeys.KEY_seq)
        jsonBody.put(HiveKeys.KEY_device_name)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.deviceModify
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = DeviceModifyResponse(coreResponse)
    }

    /**
     * Set only by toResponse; reading it first throws UninitializedPropertyAccessException.
     */
    lateinit var response: DeviceModifyResponse
        private set

    class DeviceModifyResponse(coreResponse: Response) : AuthV4Response(coreResponse) {}
}
