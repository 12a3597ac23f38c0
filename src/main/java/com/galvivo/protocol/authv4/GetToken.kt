/*
 * Sends app, device, SDK, OS, country, language and player fields to the getToken endpoint and
 * wraps the reply in GetTokenResponse. That type adds no fields, so callers read only what
 * AuthV4Response exposes.
 */
package com.galvivo.protocol.authv4

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

class GetToken() : AuthV4() {
    /**
     * These keys are the first ten that Disconnect sends, without idp_user_id and idp_id.
     */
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
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.getToken
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GetTokenResponse(coreResponse)
    }

    /**
     * Unset until toResponse runs; reading it earlier throws.
     */
    lateinit var response: GetTokenResponse
        private set

    class GetTokenResponse(coreResponse: Response) : AuthV4Response(coreResponse) {}
}
