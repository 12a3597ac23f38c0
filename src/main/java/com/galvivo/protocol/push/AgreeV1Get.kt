/*
 * Sends the appid, did and vid to the agreement-get push endpoint and turns the reply into
 * agreement, ad push and night push settings, which are read only after the base response has
 * accepted errno.
 */
package com.galvivo.protocol.push

import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

internal class AgreeV1Get : Push() {

    /**
     * Set only by toResponse, so reading it earlier throws because it is lateinit.
     */
    lateinit var response: AgreeV1GetResponse
        private set

    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_vid)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.Push.agreeV1Get
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = AgreeV1GetResponse(coreResponse)
    }

    internal class AgreeV1GetResponse(coreResponse: Response) : PushResponse(coreResponse) {

        var agreement = -1
        var adPush = true
        var nightPush = false

        init {
            // The base init has already set errno, so these defaults stay when errno is not 0. A
            // value of 1 means on, so ad_push 0 gives adPush false.
            if (isSuccess) {
                try {
                    agreement = contentJSONObject.getInt("agreement")
                    adPush = contentJSONObject.getInt("ad_push") == 1
                    nightPush = contentJSONObject.getInt("night_push") == 1
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)

                    errno = -1
                    error = "[Exception] " + e
                }
            }
        }

    }
}
