/*
 * Sends the gcm, amazon and jpush tokens and the gcm sender, together with app, device, OS, locale
 * and version fields, to the token registration push endpoint. The reply carries only the errno
 * and error that PushResponse reads.
 */
package com.galvivo.protocol.push

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

internal class TokenReg : Push() {

    lateinit var response: TokenRegResponse
        private set

    /**
     * These puts must happen here, before toCoreRequest serializes jsonBody.
     */
    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_vid)
        jsonBody.put(HiveKeys.KEY_os)
        jsonBody.put(HiveKeys.KEY_vidstatus)
        jsonBody.put(HiveKeys.KEY_gcm_token)
        jsonBody.put(HiveKeys.KEY_gcm_sender)
        jsonBody.put(HiveKeys.KEY_amazon_token)
        jsonBody.put(HiveKeys.KEY_jpush_token)
        jsonBody.put(HiveKeys.KEY_device)
        jsonBody.put(HiveKeys.KEY_country)
        jsonBody.put(HiveKeys.KEY_language)
        jsonBody.put(HiveKeys.KEY_appver)
        jsonBody.put(HiveKeys.KEY_libver)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.Push.tokenReg
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        // response stays unset until this runs, so reading it first throws.
        response = TokenRegResponse(coreResponse)
    }

    internal class TokenRegResponse(coreResponse: Response) : PushResponse(coreResponse) {

    }
}
