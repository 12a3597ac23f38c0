/*
 * Sends profile data taken from a sign-in provider. Device, locale and player keys plus idp_id,
 * profile_img and profile_name go into jsonBody, and ProfileApi then adds putCI and serializes it.
 * The answer carries only result_code and result_msg, and 0 alone counts as success.
 */
package com.galvivo.protocol.profileapi

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

/**
 * Sets the player's profile name and picture (by URL) from a sign-in provider.
 */
class Upload : ProfileApi() {
    init {
        // Keys are put in this order in the constructor; the putCI fields are added later, in
        // ProfileApi.toCoreRequest.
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
        jsonBody.put(HiveKeys.KEY_idp_id)
        jsonBody.put(HiveKeys.KEY_profile_img)
        jsonBody.put(HiveKeys.KEY_profile_name)
    }

    lateinit var response: UploadResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.ProfileApi.upload
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = UploadResponse(coreResponse)
    }

    /**
     * Adds no fields to ProfileApiResponse.
     */
    class UploadResponse(coreResponse: Response) : ProfileApiResponse(coreResponse)
}
