/*
 * Reports an install to activeuser/download and reads back the device id and session limits. The
 * init lists the body's fields, and toCoreRequest sets the URL before ActiveUser encodes the body.
 * toResponse parses the answer into DownloadResponse, which callers read from response after
 * Protocol.request returns.
 */
package com.galvivo.protocol.activeuser

import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

/**
 * Reports an install of the game (device, app and module versions); the answer gives the device id.
 */
class Download : ActiveUser() {
    init {
        jsonBody.put(HiveKeys.KEY_api)
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_appversion)
        jsonBody.put(HiveKeys.KEY_app_version_display)
        jsonBody.put(HiveKeys.KEY_platform)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_mdn)
        jsonBody.put(HiveKeys.KEY_osversion)
        jsonBody.put(HiveKeys.KEY_device)
        jsonBody.put(HiveKeys.KEY_country)
        jsonBody.put(HiveKeys.KEY_hacking)
        jsonBody.put(HiveKeys.KEY_emulator)
        jsonBody.put(HiveKeys.KEY_referrer)
        jsonBody.put(HiveKeys.KEY_versions)
        jsonBody.put(HiveKeys.KEY_advertising_id)
        jsonBody.put(HiveKeys.KEY_is_limit_ad_tracking)
        jsonBody.put(HiveKeys.KEY_zone)
    }

    /**
     * Assigned only in toResponse; reading it before an answer throws
     * UninitializedPropertyAccessException.
     */
    lateinit var response: DownloadResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.ActiveUser.download
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = DownloadResponse(coreResponse)
    }

    /** The device id the server keeps for this device, and how the game's sessions are counted. */
    class DownloadResponse(coreResponse: Response) : ActiveUserResponse(coreResponse) {
        var did = ""
        var session_max_num = 0
        var session_max_time = 0

        init {
            // Read only once errno is 0; on any failure did stays empty and both counts stay 0.
            if (isSuccess) {
                try {
                    // getString throws when did is missing, which makes the response a failure
                    // with errno -1. The two counts use optInt and become 0 when absent.
                    did = contentJSONObject.getString("did")
                    session_max_num = contentJSONObject.optInt("session_max_num")
                    session_max_time = contentJSONObject.optInt("session_max_time")
                } catch (e: Exception) {
                    Logger.protocolLog("$e", Logger.LogType.Warning)
                    errno = -1
                    error = "[Exception] $e"
                }
            }
        }
    }
}
