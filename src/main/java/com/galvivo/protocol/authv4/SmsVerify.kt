/*
 * Sends the SMS code for checking through AuthV4. The body carries the signature from an earlier
 * SmsSend answer together with the code, and the answer holds only the parent's result.
 */
package com.galvivo.protocol.authv4

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

/**
 * Checks the code the player received by SMS.
 */
class SmsVerify : AuthV4() {
    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_player_id)
        jsonBody.put(HiveKeys.KEY_vid_type)
        jsonBody.put(HiveKeys.KEY_signature)
        jsonBody.put(HiveKeys.KEY_code)
    }

    lateinit var response: SmsVerifyResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.smsVerify
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = SmsVerifyResponse(coreResponse)
    }

    /**
     * Adds no fields; success and message are read by AuthV4Response.
     */
    class SmsVerifyResponse(coreResponse: Response) : AuthV4Response(coreResponse)
}
