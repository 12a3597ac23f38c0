/*
 * Sends idp id, idp user id and player fields, with the usual device fields, to the AuthV4
 * selectIdp endpoint, and keeps the reply's data object. init fills the body, toCoreRequest sets
 * the URL before delegating to the base class, and toResponse wraps the reply in a
 * SelectIdpResponse.
 */
package com.galvivo.protocol.authv4

import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager
import org.json.JSONObject

class SelectIdp constructor(): AuthV4() {
    //Response 
    class SelectIdpResponse constructor(coreResponse: Response): AuthV4Response(coreResponse) {
        var data: JSONObject? = null
        init {
            // data is null both on failure and when a successful reply carries no data object.
            if (isSuccess) {
                try {
                    data = contentJSONObject.optJSONObject("data")
                }
                catch (e: Exception) {
                    // An exception while reading is logged as a warning and turns the response
                    // into a failure, with code -1 and the exception text as its message.
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    resultCode = -1
                    resultMsg = "[Exception] $e"
                }
            }
        }
    }

    lateinit var response: SelectIdpResponse
        private set
    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.selectIdp
        return super.toCoreRequest()
    }
    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = SelectIdpResponse(coreResponse)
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
        jsonBody.put(HiveKeys.KEY_idp_user_id)
        jsonBody.put(HiveKeys.KEY_idp_id)
        jsonBody.put(HiveKeys.KEY_player)
    }
}
