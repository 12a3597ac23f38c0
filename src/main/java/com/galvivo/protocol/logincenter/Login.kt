/*
 * Sends an account login request with country, language, vid, sessionkey, platform, uid and token,
 * using the login URL. toResponse builds a LoginResponse, which reads the returned account vid,
 * session key and url.
 */
package com.galvivo.protocol.logincenter

import androidx.annotation.Keep
import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

// web API

@Keep
class Login : LoginCenter() {
    init {
        jsonBody.apply {
            put(HiveKeys.KEY_country)
            put(HiveKeys.KEY_language)
            put(HiveKeys.KEY_vid)
            put(HiveKeys.KEY_sessionkey)
            put(HiveKeys.KEY_platform)
            put(HiveKeys.KEY_uid)
            put(HiveKeys.KEY_token)
        }
    }

    /**
     * Only toResponse assigns this. Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var response: LoginResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.LoginCenter.login
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = LoginResponse(coreResponse)
    }

    class LoginResponse(coreResponse: Response) : LoginCenterResponse(coreResponse) {

        var accountVid: String = ""
        var accountSessionkey: String = ""
        var url: String = ""

        /**
         * No isSuccess check comes first, so the fields are read from any reply. Each missing key
         * becomes "" through optString.
         */
        init {
            try {
                contentJSONObject.apply {
                    accountVid = optString("vid")
                    accountSessionkey = optString("sessionkey")
                    url = optString("url")
                }
            } catch (e: Exception) {
                // Sets errno to -1 and stores the exception text, which records the parse failure
                // in the shared LoginCenterResponse fields.
                Logger.protocolLog("$e", Logger.LogType.Warning)
                errno = -1
                error = "[Exception] $e"
            }
        }
    }
}
