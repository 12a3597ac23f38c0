/*
 * Builds the Mercury init request. It sends the same twelve fields as the badge request, in the
 * same order, plus six more, including advertising id, width and height. The body goes as plain
 * JSON to the init URL, and the reply is parsed into InitResponse.
 */
package com.galvivo.protocol.mercury

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

internal class Init : Mercury() {

    /**
     * Set only by toResponse, so it can be read only after a reply has been handled.
     */
    lateinit var response: InitResponse
        private set

    init {

        // make json body
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_mac)
        jsonBody.put(HiveKeys.KEY_vid)
        jsonBody.put(HiveKeys.KEY_uid)
        jsonBody.put(HiveKeys.KEY_lan)
        jsonBody.put(HiveKeys.KEY_con)
        jsonBody.put(HiveKeys.KEY_devicetype)
        jsonBody.put(HiveKeys.KEY_appver)
        jsonBody.put(HiveKeys.KEY_osver)
        jsonBody.put(HiveKeys.KEY_libver)
        jsonBody.put(HiveKeys.KEY_showtype)
        jsonBody.put(HiveKeys.KEY_advertising_id)
        jsonBody.put(HiveKeys.KEY_is_limit_ad_tracking)
        jsonBody.put(HiveKeys.KEY_width)
        jsonBody.put(HiveKeys.KEY_height)
        jsonBody.put(HiveKeys.KEY_act)
        jsonBody.put(HiveKeys.KEY_additionalInfo)
    }

    override fun toCoreRequest(): Request {

        // Must come before super.toCoreRequest(), which finishes and returns the request.
        coreRequest.url = UrlManager.Mercury.init

        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {

        super.toResponse(coreResponse)

        response = InitResponse(coreResponse)
    }

    internal class InitResponse(coreResponse: Response) : MercuryResponse(coreResponse)
}
