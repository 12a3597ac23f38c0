/*
 * Sends the device fields plus idp app id, idp user id, idp id, idp token and an is_email field to
 * the AuthV4 signInIdp endpoint. A successful reply yields a data object, a list array nested
 * inside it, and the under-13 age gate flag, which is also pushed into the global Configuration.
 * As elsewhere, the URL is set before the base class builds the Request, and the base response
 * handling runs before SignInIdpResponse parses.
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
import org.json.JSONObject

class SignInIdp constructor(): AuthV4() {
    //Response 
    class SignInIdpResponse constructor(coreResponse: Response): AuthV4Response(coreResponse) {
        var list: JSONArray? = null
        var data: JSONObject? = null
        var ageGateU13 = false
        init {
            if (isSuccess) {
                try {
                    data = contentJSONObject.optJSONObject("data")
                    // list is read only from inside data, so it stays null when data is absent or
                    // has no array under list.
                    data?.also {
                        list = it.optJSONArray("list")
                    }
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

    lateinit var response: SignInIdpResponse
        private set
    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.signInIdp
        return super.toCoreRequest()
    }
    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = SignInIdpResponse(coreResponse)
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
        jsonBody.put(HiveKeys.KEY_idp_appid)
        jsonBody.put(HiveKeys.KEY_idp_user_id)
        jsonBody.put(HiveKeys.KEY_idp_id)
        jsonBody.put(HiveKeys.KEY_idp_token)
        jsonBody.put(HiveKeys.KEY_is_email)
    }
}
