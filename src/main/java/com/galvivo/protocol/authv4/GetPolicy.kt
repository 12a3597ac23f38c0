/*
 * Sends app, player, policy type and Hive country to the getPolicy endpoint. From the data object
 * of a successful reply it reads the player id, the IdP user id, a policy flag and a URL. Parse
 * errors are logged and recorded as resultCode -1 with the exception text.
 */
package com.galvivo.protocol.authv4

import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager
import org.json.JSONObject

class GetPolicy() : AuthV4() {
    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_player_id)
        jsonBody.put(HiveKeys.KEY_policy_type)
        jsonBody.put(HiveKeys.KEY_hive_country)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.getPolicy
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GetPolicyResponse(coreResponse)
    }

    lateinit var response: GetPolicyResponse
        private set

    class GetPolicyResponse(coreResponse: Response) : AuthV4Response(coreResponse) {
        var playerId = ""
        var idpUserId = ""
        /**
         * Defaults to false and stays false when the call fails, when data is absent or when
         * is_policy is missing.
         */
        var isPolicy = false
        var url = ""
        var data: JSONObject? = null
        init {
            if (this.isSuccess) {
                try {
                    data = contentJSONObject.optJSONObject("data")
                    data?.let {
                        playerId = it.optString("player_id")
                        idpUserId = it.optString("idp_user_id")
                        // optBoolean also accepts the strings true and false in any case, so
                        // "TRUE" yields true, while a numeric 1 yields false.
                        isPolicy = it.optBoolean("is_policy")
                        url = it.optString("url")
                    }
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    resultCode = -1
                    resultMsg = "[Exception] $e"
                }
            }
        }
    }
}
