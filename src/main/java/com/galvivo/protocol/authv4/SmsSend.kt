/*
 * Starts the SMS check through AuthV4: the body carries the phone data, type and use_api, and the
 * request goes to the smsSend address. The answer's signature is kept so that SmsVerify can send
 * it back together with the code.
 */
package com.galvivo.protocol.authv4

import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

/**
 * Sends a verification code by SMS to the player's phone, for the device management flow.
 */
class SmsSend : AuthV4() {
    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_player_id)
        jsonBody.put(HiveKeys.KEY_vid_type)
        jsonBody.put(HiveKeys.KEY_phone_code)
        jsonBody.put(HiveKeys.KEY_phone_number)
        jsonBody.put(HiveKeys.KEY_type)
        jsonBody.put(HiveKeys.KEY_use_api)
    }

    lateinit var response: SmsSendResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.smsSend
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = SmsSendResponse(coreResponse)
    }

    /** data.signature: what the code the player received is checked against (SmsVerify). */
    class SmsSendResponse(coreResponse: Response) : AuthV4Response(coreResponse) {
        /**
         * Stays empty unless the parent reports success and data.signature is a readable string.
         */
        var signature = ""

        init {
            // isSuccess comes from AuthV4Response, so a failed answer is never parsed and keeps
            // the parent's code and message.
            if (isSuccess) {
                try {
                    signature = contentJSONObject.getJSONObject("data").getString("signature")
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    // When a successful answer has no data object or no signature, the parent's
                    // result is overwritten with -1 and the exception text in resultMsg.
                    resultCode = -1
                    resultMsg = "[Exception] $e"
                }
            }
        }
    }
}
