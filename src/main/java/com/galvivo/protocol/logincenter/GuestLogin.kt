/*
 * Sends a guest login request with country, language, vid and sessionkey, using the guestLogin
 * URL. toResponse builds a GuestLoginResponse, which reads the returned guest vid and session key.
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
class GuestLogin : LoginCenter() {
    init {
        jsonBody.apply {
            put(HiveKeys.KEY_country)
            put(HiveKeys.KEY_language)
            put(HiveKeys.KEY_vid)
            put(HiveKeys.KEY_sessionkey)
        }
    }

    /**
     * Only toResponse assigns this. Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var response: GuestLoginResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.LoginCenter.guestLogin
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GuestLoginResponse(coreResponse)
    }

    class GuestLoginResponse(coreResponse: Response) : LoginCenterResponse(coreResponse) {
        var guestVid: String = ""
        var guestSessionkey: String = ""

        /**
         * No isSuccess check comes first, so both fields are read even from a failed reply. In
         * that case they hold "" if the keys are missing.
         */
        init {
            try {
                contentJSONObject.apply {
                    guestVid = optString("vid")
                    guestSessionkey = optString("sessionkey")
                }
            } catch (e: Exception) {
                // Sets errno to -1 and stores the exception text so callers can see why parsing
                // failed.
                Logger.protocolLog("$e", Logger.LogType.Warning)
                errno = -1
                error = "[Exception] $e"
            }
        }
    }
}
