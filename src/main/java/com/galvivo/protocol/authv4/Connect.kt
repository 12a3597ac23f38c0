/*
 * Sends the AuthV4 connect call and wraps its reply. toCoreRequest sets the endpoint URL on the
 * shared coreRequest before the base class completes the request. toResponse gives the raw reply
 * to the base class first, then builds ConnectResponse from it. Only the data object is kept from
 * the reply, and no fields inside it are extracted.
 */
package com.galvivo.protocol.authv4

import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager
import org.json.JSONObject

/**
 * Request for the AuthV4 connect endpoint; the body fields are listed in init, and the parsed
 * reply is available through response once toResponse has run.
 */
class Connect : AuthV4() {
    /**
     * Because this property is lateinit, reading it before toResponse has assigned it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var response: ConnectResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.connect
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = ConnectResponse(coreResponse)
    }
    class ConnectResponse : AuthV4Response {
        private var data: JSONObject? = null

        /**
         * The data object is read even when the base class reports failure. optJSONObject yields
         * null if data is missing or is not an object. Any exception raised here replaces the base
         * result with code -1 and a message that holds the exception text.
         */
        constructor(coreResponse: Response) : super(coreResponse) {
            try {
                data = contentJSONObject.optJSONObject("data")
            } catch (e: Exception) {
                Logger.protocolLog("$e", Logger.LogType.Warning)
                resultCode = -1
                resultMsg = "[Exception] $e"
            }
        }
        fun getData(): JSONObject? {
            return data
        }
        fun setData(data: JSONObject?) {
            this.data = data
        }
    }

    /**
     * Eighteen keys are added through the core put extension, which decides the value each one
     * gets.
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
        jsonBody.put(HiveKeys.KEY_player_id)
        jsonBody.put(HiveKeys.KEY_idp_user_id)
        jsonBody.put(HiveKeys.KEY_idp_id)
        jsonBody.put(HiveKeys.KEY_idp_token)
        jsonBody.put(HiveKeys.KEY_public_key_url)
        jsonBody.put(HiveKeys.KEY_signature)
        jsonBody.put(HiveKeys.KEY_salt)
        jsonBody.put(HiveKeys.KEY_timestamp)
        jsonBody.put(HiveKeys.KEY_bundle_id)
    }
}
