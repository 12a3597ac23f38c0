/*
 * Sends a uid and a hash to the Mercury check URL and parses the reply into CheckUidResponse,
 * whose isSuccess holds only when error is 0. Call toResponse before reading response.
 */
package com.galvivo.protocol.mercury

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

internal class CheckUid : Mercury() {

    lateinit var response: CheckUidResponse
        private set

    init {

        // make json body
        jsonBody.put(HiveKeys.KEY_uid)
        jsonBody.put(HiveKeys.KEY_hash)
    }

    override fun toCoreRequest(): Request {

        // Set this before calling super, which serializes the body.
        coreRequest.url = UrlManager.Mercury.checkUid

        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {

        super.toResponse(coreResponse)

        response = CheckUidResponse(coreResponse)
    }

    internal class CheckUidResponse(coreResponse: Response) : MercuryResponse(coreResponse)
}
