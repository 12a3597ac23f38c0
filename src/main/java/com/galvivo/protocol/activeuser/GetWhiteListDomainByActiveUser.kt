/*
 * Asks activeuser/getWhiteListDomainByActiveUser for the allowed web domains, sending app, OS and
 * SDK data with a timestamp and timezone offset. toCoreRequest sets the URL, ActiveUser encodes
 * the body, and toResponse keeps the parsed answer in response.
 */
package com.galvivo.protocol.activeuser

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager
import org.json.JSONArray

/**
 * The domains the SDK's web views may open.
 */
class GetWhiteListDomainByActiveUser : ActiveUser() {
    init {
        jsonBody.put(HiveKeys.KEY_api)
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_app_version)
        jsonBody.put(HiveKeys.KEY_app_version_display)
        jsonBody.put(HiveKeys.KEY_os)
        jsonBody.put(HiveKeys.KEY_sdk_version)
        jsonBody.put(HiveKeys.KEY_os_version)
        jsonBody.put(HiveKeys.KEY_os_api_level)
        jsonBody.put(HiveKeys.KEY_timestamp)
        jsonBody.put(HiveKeys.KEY_timezone_offset)
    }

    lateinit var response: GetWhiteListDomainByActiveUserResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.ActiveUser.getWhiteListDomainByActiveUser
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GetWhiteListDomainByActiveUserResponse(coreResponse)
    }

    /** white_list_domains: the domains the SDK's web views may open. */
    class GetWhiteListDomainByActiveUserResponse(coreResponse: Response) : ActiveUserResponse(coreResponse) {
        /**
         * Stays null on failure, and also when white_list_domains is absent or not an array, since
         * optJSONArray returns null then. A null list does not turn the response into a failure.
         */
        var whiteListDomains: JSONArray? = null

        init {
            if (isSuccess) {
                whiteListDomains = contentJSONObject.optJSONArray("white_list_domains")
            }
        }
    }
}
