/*
 * Sends the AuthV4 custom-auth connect call and turns its reply into player and identity-provider
 * fields. toCoreRequest sets UrlManager.AuthV4.customAuthConnect on the shared coreRequest before
 * the base class completes it. toResponse lets the base class process the raw reply, then builds
 * CustomAuthConnectResponse into the lateinit response property, which throws if read earlier.
 * Unlike the sign-in and device calls, this reply is parsed whether or not isSuccess holds.
 */
package com.galvivo.protocol.authv4

import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager
import org.json.JSONObject

class CustomAuthConnect : AuthV4() {
    lateinit var response: CustomAuthConnectResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.customAuthConnect
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = CustomAuthConnectResponse(coreResponse)
    }
    class CustomAuthConnectResponse : AuthV4Response {
        private var idpUserId: String = ""
        private var idpId: String = ""
        private var playerId: Long = 0
        private var data: JSONObject? = null

        /**
         * Any exception while reading the content replaces the base result with code -1 and an
         * "[Exception] ..." message. Fields assigned before the throw keep their values.
         */
        constructor(coreResponse: Response) : super(coreResponse) {
            try {
                // Parsed regardless of isSuccess; when "data" is absent, the three fields keep
                // their defaults of 0 and "".
                data = contentJSONObject.optJSONObject("data")
                data?.let{
                    // optLong also yields 0 when player_id is present but not numeric, so 0 cannot
                    // tell a missing id from an unreadable one.
                    playerId = it.optLong("player_id")
                    idpUserId = it.optString("idp_user_id")
                    idpId = it.optString("idp_id")
                }
            } catch (e: Exception) {
                Logger.protocolLog("$e", Logger.LogType.Warning)
                resultCode = -1
                resultMsg = "[Exception] $e"
            }
        }
        fun getPlayerId():Long{
            return playerId
        }
        fun setPlayerId(playerId: Long) {
            this.playerId = playerId
        }
        fun getIdpUserId():String{
            return idpUserId
        }
        fun setIdpUserId(idpUserId: String) {
            this.idpUserId = idpUserId
        }
        fun getIdpId():String{
            return idpId
        }
        fun setIdpId(idpId: String) {
            this.idpId = idpId
        }
        fun getData(): JSONObject? {
            return data
        }
        fun setData(data: JSONObject?) {
            this.data = data
        }
    }

    /**
     * Eleven keys are added through the core put extension. The country key here is
     * KEY_hive_country, where Connect uses KEY_country.
     */
    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_sdk_version)
        jsonBody.put(HiveKeys.KEY_os_version)
        jsonBody.put(HiveKeys.KEY_os_api_level)
        jsonBody.put(HiveKeys.KEY_os)
        jsonBody.put(HiveKeys.KEY_device_model)
        jsonBody.put(HiveKeys.KEY_hive_country)
        jsonBody.put(HiveKeys.KEY_game_language)
        jsonBody.put(HiveKeys.KEY_player_id)
        jsonBody.put(HiveKeys.KEY_custom_auth_key)
    }
}
