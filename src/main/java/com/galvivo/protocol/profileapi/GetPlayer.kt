/*
 * Asks the profile service for profiles: appid, country and player_id go through ProfileApi, which
 * adds putCI and serializes the body. The answer's data array is exposed only on success.
 */
package com.galvivo.protocol.profileapi

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager
import org.json.JSONArray

/**
 * The profiles of the given players.
 */
class GetPlayer : ProfileApi() {
    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_country)
        jsonBody.put(HiveKeys.KEY_player_id)
    }

    lateinit var response: GetPlayerResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.ProfileApi.getPlayer
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GetPlayerResponse(coreResponse)
    }

    /** data: the profiles, one object (player_id, profile_name, profile_img) a player. */
    class GetPlayerResponse(coreResponse: Response) : ProfileApiResponse(coreResponse) {
        /**
         * Null when result_code is not 0, and also when "data" is missing or not an array, so
         * callers must check it before use.
         */
        val data: JSONArray? = if (isSuccess) contentJSONObject.optJSONArray("data") else null
    }
}
