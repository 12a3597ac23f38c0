/*
 * Follows the same flow as Upload, but sends the picture itself in image_data instead of a picture
 * address. The keys go into jsonBody in the constructor, and ProfileApi adds putCI and serializes
 * them. The answer is only result_code and result_msg.
 */
package com.galvivo.protocol.profileapi

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

/**
 * Sets the player's profile name and picture (the image itself, Base64).
 */
class UploadFile : ProfileApi() {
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
        jsonBody.put(HiveKeys.KEY_idp_id)
        // This is the only key that differs from Upload's list, which has KEY_profile_img in this
        // place.
        jsonBody.put(HiveKeys.KEY_image_data)
        jsonBody.put(HiveKeys.KEY_profile_name)
    }

    lateinit var response: UploadFileResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.ProfileApi.uploadFile
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = UploadFileResponse(coreResponse)
    }

    /**
     * No extra fields; result_code 0 is the only success.
     */
    class UploadFileResponse(coreResponse: Response) : ProfileApiResponse(coreResponse)
}
