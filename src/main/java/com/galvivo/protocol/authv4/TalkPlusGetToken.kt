/*
 * Requests a chat token through AuthV4: appid, did and player_id go to the talkPlusGetToken
 * address. The response keeps data.token when the parent reports success.
 */
package com.galvivo.protocol.authv4

import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

/**
 * The player's sign-in token for the chat service.
 */
class TalkPlusGetToken : AuthV4() {
    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_player_id)
    }

    lateinit var response: TalkPlusGetTokenResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.talkPlusGetToken
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = TalkPlusGetTokenResponse(coreResponse)
    }

    /** data.token: the token the player signs in to the chat service with. */
    class TalkPlusGetTokenResponse(coreResponse: Response) : AuthV4Response(coreResponse) {
        /**
         * Stays empty when the call fails or data.token cannot be read.
         */
        var talkPlusToken = ""

        init {
            // Only a successful answer is parsed, so a failed one keeps the parent's code and
            // message untouched.
            if (isSuccess) {
                try {
                    talkPlusToken = contentJSONObject.getJSONObject("data").getString("token")
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    // When a successful answer lacks a readable token, the parent's result is
                    // replaced by -1 and the exception text, so the success code is not left
                    // beside a token that was never read.
                    resultCode = -1
                    resultMsg = "[Exception] $e"
                }
            }
        }
    }
}
