/*
 * Sends the device's current data to activeuser/updateDid and reads back a device id. The init
 * lists the fields, and toCoreRequest sets the URL before ActiveUser encodes the body. toResponse
 * builds UpdateDidResponse from the answer.
 */
package com.galvivo.protocol.activeuser

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

/**
 * Updates the device's data; the answer gives the device id to keep.
 */
class UpdateDid : ActiveUser() {
    init {
        jsonBody.put(HiveKeys.KEY_api)
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_app_version)
        jsonBody.put(HiveKeys.KEY_app_version_display)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_platform)
        jsonBody.put(HiveKeys.KEY_mdn)
        jsonBody.put(HiveKeys.KEY_android_id)
        jsonBody.put(HiveKeys.KEY_osversion)
        jsonBody.put(HiveKeys.KEY_device)
        jsonBody.put(HiveKeys.KEY_hacking)
        jsonBody.put(HiveKeys.KEY_emulator)
        jsonBody.put(HiveKeys.KEY_advertising_id)
        jsonBody.put(HiveKeys.KEY_is_limit_ad_tracking)
        jsonBody.put(HiveKeys.KEY_zone)
        jsonBody.put(HiveKeys.KEY_country)
        jsonBody.put(HiveKeys.KEY_os_api_level)
    }

    lateinit var response: UpdateDidResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.ActiveUser.updateDid
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = UpdateDidResponse(coreResponse)
    }

    class UpdateDidResponse(coreResponse: Response) : ActiveUserResponse(coreResponse) {
        var did = ""

        init {
            if (isSuccess) {
                // optString gives an empty string when did is absent, so such an answer still
                // counts as a success with did empty. Download differs: its getString makes the
                // same case a failure.
                did = contentJSONObject.optString("did")
            }
        }
    }
}
