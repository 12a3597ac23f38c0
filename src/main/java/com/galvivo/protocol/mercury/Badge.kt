/*
 * Builds the badge query for the Mercury service. The constructor fills a plain JSON body with
 * twelve fields, toCoreRequest sets the badge URL before the Mercury base serializes the body, and
 * toResponse parses the reply into BadgeResponse.
 */
package com.galvivo.protocol.mercury

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

internal class Badge : Mercury() {

    /**
     * Assigned only in toResponse; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var response: BadgeResponse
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
    }

    override fun toCoreRequest(): Request {

        coreRequest.url = UrlManager.Mercury.badge

        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {

        super.toResponse(coreResponse)

        response = BadgeResponse(coreResponse)
    }

    /**
     * Adds nothing of its own: success means the reply's error field is 0.
     */
    internal class BadgeResponse(coreResponse: Response) : MercuryResponse(coreResponse)
}
