/*
 * Sends the AuthV4 custom-auth sign-in call and parses the reply into three parts: a data object,
 * a list nested inside it and an under-13 age-gate flag. toCoreRequest sets the
 * customAuthSignInIdp URL before delegating to the base class. toResponse lets the base class
 * process the reply, then builds CustomAuthSignInIdpResponse into the lateinit response property.
 * Parsing happens only when the base class reports success, so on failure every field keeps its
 * default.
 */
package com.galvivo.protocol.authv4

import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager
import org.json.JSONArray
import org.json.JSONObject

class CustomAuthSignInIdp : AuthV4() {
    lateinit var response: CustomAuthSignInIdpResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.customAuthSignInIdp
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = CustomAuthSignInIdpResponse(coreResponse)
    }
    class CustomAuthSignInIdpResponse : AuthV4Response {
        private var list: JSONArray? = null
        private var data: JSONObject? = null
        private var ageGateU13: Boolean = false

        constructor(coreResponse: Response) : super(coreResponse) {
            // Example: content {"data":{"list":[...]},"policy":{"age_gate_u13":true}} gives a
            // non-null list and ageGateU13 true. Without policy, or without that key inside it,
            // the flag stays false.
            if (isSuccess) {
                try {
                    data = contentJSONObject.optJSONObject("data")
                    data?.let {
                        list = it.optJSONArray("list")
                    }
                    // policy is read from the top level of the content, not from inside data.
                    val policy = contentJSONObject.optJSONObject("policy")
                    ageGateU13 = policy?.optBoolean("age_gate_u13", false) ?: false
                } catch (e: Exception) {
                    Logger.protocolLog("$e", Logger.LogType.Warning)
                    resultCode = -1
                    resultMsg = "[Exception] $e"
                }
            }
        }
        fun getList():JSONArray?{
            return list
        }
        fun setList(list: JSONArray?) {
            this.list = list
        }
        fun getData(): JSONObject? {
            return data
        }
        fun setData(data: JSONObject?) {
            this.data = data
        }
        fun getAgeGateU13(): Boolean{
            return ageGateU13
        }
        fun setAgeGateU13(ageGateU13: Boolean) {
            this.ageGateU13 = ageGateU13
        }
    }

    /**
     * The body carries KEY_agreement and KEY_custom_auth_key but no player id.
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
        jsonBody.put(HiveKeys.KEY_custom_auth_key)
        jsonBody.put(HiveKeys.KEY_agreement)
    }
}
