/*
 * Posts the appid, did, vid, country, language, send type and bulk id to the push confirm
 * endpoint. Success is judged only by the errno that the base PushResponse reads.
 */
package com.galvivo.protocol.push

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

internal class Confirm : Push() {

    lateinit var response: ConfirmResponse
        private set

    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_vid)
        jsonBody.put(HiveKeys.KEY_country)
        jsonBody.put(HiveKeys.KEY_language)
        jsonBody.put(HiveKeys.KEY_sendtype)
        jsonBody.put(HiveKeys.KEY_bulk_id)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.Push.confirm
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        // Push.toResponse is empty, so response holds the whole result and stays unset until this
        // line runs.
        super.toResponse(coreResponse)
        response = ConfirmResponse(coreResponse)
    }

    internal class ConfirmResponse(coreResponse: Response) : PushResponse(coreResponse) {

    }
}
