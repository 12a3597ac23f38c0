/*
 * Sends the ActiveUser config request and wraps the reply in GetConfigResponse, which adds no
 * parsing beyond ActiveUserResponse. Its body keys match the agreement request's set except that
 * app_version_display is dropped and timestamp and timezone_offset are added.
 */
package com.galvivo.protocol.activeuser

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

class GetConfig : ActiveUser() {

    init {

        jsonBody.put(HiveKeys.KEY_agreement_sms)
        jsonBody.put(HiveKeys.KEY_agreement_version)
        jsonBody.put(HiveKeys.KEY_api)
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_appversion)
        jsonBody.put(HiveKeys.KEY_country)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_game_language)
        jsonBody.put(HiveKeys.KEY_hive_country)
        jsonBody.put(HiveKeys.KEY_language)
        jsonBody.put(HiveKeys.KEY_mdn)
        jsonBody.put(HiveKeys.KEY_platform)
        jsonBody.put(HiveKeys.KEY_server_id)
        jsonBody.put(HiveKeys.KEY_timestamp)
        jsonBody.put(HiveKeys.KEY_timezone)
        jsonBody.put(HiveKeys.KEY_timezone_offset)
    }

    class GetConfigResponse(coreResponse: Response) : ActiveUser.ActiveUserResponse(coreResponse)

    /**
     * Assigned in toResponse after the parent has processed the reply, and uninitialized until
     * then.
     */
    lateinit var response: GetConfigResponse

    /**
     * The URL is set on the shared coreRequest before the parent's toCoreRequest produces the
     * request.
     */
    override fun toCoreRequest(): Request {
        this.coreRequest.url = UrlManager.ActiveUser.getConfig
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        this.response = GetConfigResponse(coreResponse)
    }
}
