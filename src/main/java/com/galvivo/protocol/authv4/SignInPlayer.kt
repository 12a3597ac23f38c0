/*
 * Sends device, app, agreement and player id fields to the AuthV4 signInPlayer endpoint, and
 * parses a successful reply into a data array plus the under-13 age gate flag. toCoreRequest sets
 * the URL before calling the base class, which builds the Request, and toResponse lets the base
 * class handle the reply before SignInPlayerResponse reads it.
 */
package com.galvivo.protocol.authv4

import com.galvivo.core.Configuration
import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager
import org.json.JSONArray

class SignInPlayer constructor(): AuthV4() {
    //Response 
    class SignInPlayerResponse constructor(coreResponse: Response): AuthV4Response(coreResponse) {
        var data: JSONArray? = null
        var ageGateU13 = false
        init {
            if (isSuccess) {
                try {
                    // optJSONArray returns null when data is missing or is an object rather than
                    // an array, so data may be null even on success.
                    data = contentJSONObject.optJSONArray("data")
                    ageGateU13 = contentJSONObject.optJSONObject("policy")?.optBoolean("age_gate_u13", false)?: false
                    Configuration.ageGateU13 = ageGateU13
                }
                catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    resultCode = -1
                    resultMsg = "[Exception] $e"
                }
            }
        }
    }

    /**
     * Available only after toResponse; reading it before then throws.
     */
    lateinit var response: SignInPlayerResponse
        private set
    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.signInPlayer
        return super.toCoreRequest()
    }
    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = SignInPlayerResponse(coreResponse)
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
        jsonBody.put(HiveKeys.KEY_agreement)
        jsonBody.put(HiveKeys.KEY_player_id)
    }
}
