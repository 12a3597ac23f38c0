/*
 * Requests the AuthV4 idp endpoint and parses a successful reply into a data array and an under-13
 * age gate flag. As in the other calls here, init fills the body, toCoreRequest sets the URL
 * before the base class builds the Request, and toResponse keeps the parsed IdpResponse.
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

class Idp constructor(): AuthV4() {
    //Response 
    class IdpResponse constructor(coreResponse: Response): AuthV4Response(coreResponse) {
        var data: JSONArray? = null
        var ageGateU13 = false
        init {
            // Nothing is parsed on failure, so data stays null, ageGateU13 stays false and
            // Configuration.ageGateU13 keeps whatever an earlier response wrote.
            if (isSuccess) {
                try {
                    data = contentJSONObject.optJSONArray("data")
                    // A missing policy object or key gives false. The value is also written to the
                    // global Configuration, which SignIn, SignInIdp and SignInPlayer overwrite the
                    // same way.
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

    lateinit var response: IdpResponse
        private set
    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.idp
        return super.toCoreRequest()
    }
    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = IdpResponse(coreResponse)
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
    }
}
