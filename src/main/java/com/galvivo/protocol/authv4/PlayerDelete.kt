/*
 * Sends the app id, device id and player id to the AuthV4 playerDelete endpoint. The reply is kept
 * as a PlayerDeleteResponse that adds no fields, so callers rely on the base AuthV4Response
 * result.
 */
package com.galvivo.protocol.authv4

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

class PlayerDelete constructor(): AuthV4() {
    //Response 
    class PlayerDeleteResponse constructor(coreResponse: Response): AuthV4Response(coreResponse) {

    }

    /**
     * Assigned only in toResponse, after the base class has handled the reply.
     */
    lateinit var response: PlayerDeleteResponse
        private set
    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.playerDelete
        return super.toCoreRequest()
    }
    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = PlayerDeleteResponse(coreResponse)
    }

    init {
        //Put request fields into body
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_player_id)
    }
}
