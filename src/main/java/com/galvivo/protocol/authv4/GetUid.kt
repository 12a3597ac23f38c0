/*
 * Builds the AuthV4 request sent to UrlManager.AuthV4.getUid and wraps its reply. The constructor
 * fills the body with device, app and player fields. toCoreRequest sets the endpoint before the
 * base class builds the Request, and toResponse stores a GetUidResponse that adds nothing to the
 * parsed AuthV4Response.
 */
package com.galvivo.protocol.authv4

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

class GetUid constructor(): AuthV4() {
    //Response 
    class GetUidResponse constructor(coreResponse: Response): AuthV4Response(coreResponse) {
    }

    /**
     * Only toResponse sets this; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var response: GetUidResponse
        private set
    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.getUid
        return super.toCoreRequest()
    }
    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GetUidResponse(coreResponse)
    }

    init {
        //Put request fields into body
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
}
