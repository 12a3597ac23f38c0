/*
 * Queries the AuthV4 blacklist endpoint for a player. The body carries app and device keys plus
 * the player id, and the encrypted reply is decoded by AuthV4Response.
 */
package com.galvivo.protocol.authv4

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

internal class Blacklist : AuthV4() {
    /**
     * Adds nothing of its own; callers call setBlacklistData to read block details from the
     * reply's data object.
     */
    class BlacklistResponse(coreResponse: Response) : AuthV4Response(coreResponse)

    lateinit var response: BlacklistResponse
        private set

    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_sdk_version)
        jsonBody.put(HiveKeys.KEY_os_version)
        jsonBody.put(HiveKeys.KEY_os_api_level)
        jsonBody.put(HiveKeys.KEY_os)
        jsonBody.put(HiveKeys.KEY_device_model)
        jsonBody.put(HiveKeys.KEY_country)
        jsonBody.put(HiveKeys.KEY_game_language)
        jsonBody.put(HiveKeys.KEY_player_id)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.blacklist
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)

        // Must run before response is read, since the lateinit property throws until it is
        // assigned.
        response = BlacklistResponse(coreResponse)
    }
}
