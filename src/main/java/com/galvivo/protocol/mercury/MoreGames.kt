/*
 * Builds the more-games request for Mercury from a separate set of mq_ keys rather than the keys
 * Badge and Init use. It sends the body as plain JSON to the more-games URL and parses the reply
 * into MoreGamesResponse.
 */
package com.galvivo.protocol.mercury

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

internal class MoreGames : Mercury() {

    /**
     * Only toResponse assigns this, so read it only after that call.
     */
    lateinit var response: MoreGamesResponse
        private set

    init {

        // make json body
        jsonBody.put(HiveKeys.KEY_mq_appid)
        jsonBody.put(HiveKeys.KEY_mq_did)
        jsonBody.put(HiveKeys.KEY_mq_mac)
        jsonBody.put(HiveKeys.KEY_mq_vid)
        jsonBody.put(HiveKeys.KEY_mq_uid)
        jsonBody.put(HiveKeys.KEY_mq_lan)
        jsonBody.put(HiveKeys.KEY_mq_con)
        jsonBody.put(HiveKeys.KEY_mq_devicetype)
        jsonBody.put(HiveKeys.KEY_mq_appver)
        jsonBody.put(HiveKeys.KEY_mq_appvercode)
        jsonBody.put(HiveKeys.KEY_mq_osver)
        jsonBody.put(HiveKeys.KEY_mq_libver)
        jsonBody.put(HiveKeys.KEY_mq_orient)
    }

    override fun toCoreRequest(): Request {

        // Set this before calling super, which runs putCI and serializes jsonBody into the request
        // body.
        coreRequest.url = UrlManager.Mercury.moreGames

        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {

        super.toResponse(coreResponse)

        response = MoreGamesResponse(coreResponse)
    }

    internal class MoreGamesResponse(coreResponse: Response) : MercuryResponse(coreResponse)
}
