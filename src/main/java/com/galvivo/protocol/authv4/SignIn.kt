/*
 * Sends device, app, language and agreement fields to the AuthV4 signIn endpoint, and parses a
 * successful reply into a data object and the under-13 age gate flag. The body is filled once in
 * init, toCoreRequest sets the URL and then lets the base class build the Request, and toResponse
 * stores the parsed SignInResponse.
 */
package com.galvivo.protocol.authv4

import com.galvivo.core.Configuration
import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager
import org.json.JSONObject

class SignIn constructor(): AuthV4() {
    //Response 
    class SignInResponse constructor(coreResponse: Response): AuthV4Response(coreResponse) {
        var data: JSONObject? = null
        var ageGateU13 = false
        init {
            if (isSuccess) {
                try {
                    data = contentJSONObject.optJSONObject("data")
                    // The flag is false unless the reply has policy.age_gate_u13 set to true; for
                    // example, {"policy":{}} gives false. It is then written to the global
                    // Configuration, overwriting any value an earlier response set.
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

    lateinit var response: SignInResponse
        private set
    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.signIn
        return super.toCoreRequest()
    }
    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = SignInResponse(coreResponse)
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
