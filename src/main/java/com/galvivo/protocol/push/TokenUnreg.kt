/*
 * Sends the appid, did and os to the token unregister push endpoint. Success rests only on the
 * errno that PushResponse reads.
 */
package com.galvivo.protocol.push

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

internal class TokenUnreg : Push() {

    lateinit var response: TokenUnregResponse
        private set

    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_os)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.Push.tokenUnreg
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        // Until this runs, reading response throws because it is lateinit.
        response = TokenUnregResponse(coreResponse)
    }

    internal class TokenUnregResponse(coreResponse: Response) : PushResponse(coreResponse) {

    }
}
