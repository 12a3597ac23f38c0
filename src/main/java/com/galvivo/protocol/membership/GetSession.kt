/*
 * Asks the membership service for session values. The constructor fills the JSON body with the
 * listed HiveKeys fields, and toCoreRequest points the request at the session URL before the
 * Membership base signs and encrypts it. toResponse then decodes the reply into
 * GetSessionResponse.
 */
package com.galvivo.protocol.membership

import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager
import org.json.JSONObject

internal class GetSession : Membership() {

    /**
     * Assigned only in toResponse; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var response: GetSessionResponse
        private set

    init {

        // make json body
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
        jsonBody.put(HiveKeys.KEY_player_token)
    }

    override fun toCoreRequest(): Request {

        coreRequest.url = UrlManager.Membership.getSession

        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {

        super.toResponse(coreResponse)

        response = GetSessionResponse(coreResponse)
    }

    internal class GetSessionResponse(coreResponse: Response) : MembershipResponse(coreResponse) {

        var hiveSession: String = ""
        var memberSession: String = ""
        var data: JSONObject? = null

        /**
         * Runs after MembershipResponse has decrypted the reply and read result_code, so these
         * fields are filled only when resultCode is 0; otherwise both sessions stay empty and data
         * stays null.
         */
        init {
            if (isSuccess) {
                try {
                    data = contentJSONObject.optJSONObject("data")
                    data?.let { item ->
                        hiveSession = item.optString("session_key")
                        memberSession = item.optString("member")
                    }
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    // Forcing -1 makes isSuccess false, so half-read session values are not
                    // treated as valid.
                    resultCode = -1
                    resultMsg = "[Exception] $e"
                }
            }
        }
    }
}
