/*
 * Sends the same twelve body keys as Disconnect to the getIdpUid endpoint and keeps the reply's
 * data array. The request side only sets the URL before delegating. The response side parses only
 * on success and turns a parse exception into resultCode -1 with a logged warning.
 */
package com.galvivo.protocol.authv4

import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager
import org.json.JSONArray

class GetIdpUid() : AuthV4() {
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
        coreRequest.url = UrlManager.AuthV4.getIdpUid
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GetIdpUidResponse(coreResponse)
    }

    /**
     * Unset until toResponse runs; reading it earlier throws.
     */
    lateinit var response: GetIdpUidResponse
        private set

    class GetIdpUidResponse(coreResponse: Response) : AuthV4Response(coreResponse) {
        /**
         * Stays null when the call failed or when data is missing or is not a JSON array, so
         * callers must null-check it.
         */
        var data: JSONArray? = null
        init {
            if (isSuccess) {
                try {
                    data = contentJSONObject.optJSONArray("data")
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    resultCode = -1
                    resultMsg = "[Exception] $e"
                }
            }
        }
    }
}
