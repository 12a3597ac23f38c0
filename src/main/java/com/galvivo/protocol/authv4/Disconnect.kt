/*
 * Sends app, device, SDK, OS, country, language, player and IdP identity fields to the disconnect
 * endpoint and wraps the reply in DisconnectResponse, which adds no fields. Its body keys match
 * those of GetIdpUid exactly; only the URL and the response type differ.
 */
package com.galvivo.protocol.authv4

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

class Disconnect() : AuthV4() {
    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_sdk_version)
        jsonBody.put(HiveKeys.KEY_os_version)
        jsonBody.put(HiveKeys.KEY_os_api_level)
        jsonBody.put(HiveKeys.KEY_os)
        jsonBody.put(HiveKeys.KEY_device_model)
        jsonBody.put(HiveKeys.KEY_country)
        jsonBody.put(HiveKeys.KEY_game_language)
        jsonBody.put(HiveKeys.KEY_player_id)
        jsonBody.put(HiveKeys.KEY_idp_user_id)
        jsonBody.put(HiveKeys.KEY_idp_id)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.disconnect
        return super.toCoreRequest()
    }

    /**
     * This assigns response, so it must run before response is read; otherwise the lateinit access
     * throws.
     */
    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = DisconnectResponse(coreResponse)
    }

    lateinit var response: DisconnectResponse
        private set

    class DisconnectResponse(coreResponse: Response) : AuthV4Response(coreResponse) {}
}
