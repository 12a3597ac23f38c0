/*
 * Sends the ActiveUser request for a device identifier, with a body built from device and
 * environment keys such as advertising_id, android_id, vendor_id, os_api_level, emulator and
 * hacking. Unlike the other ActiveUser requests here, it carries no did key. GetDidResponse only
 * inherits the parent's parsing, and callers read it from response after toResponse has run.
 */
package com.galvivo.protocol.activeuser

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

class GetDid : ActiveUser() {

    init {

        jsonBody.put(HiveKeys.KEY_advertising_id)
        jsonBody.put(HiveKeys.KEY_android_id)
        jsonBody.put(HiveKeys.KEY_api)
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_appversion)
        jsonBody.put(HiveKeys.KEY_country)
        jsonBody.put(HiveKeys.KEY_device)
        jsonBody.put(HiveKeys.KEY_emulator)
        jsonBody.put(HiveKeys.KEY_game_language)
        jsonBody.put(HiveKeys.KEY_hacking)
        jsonBody.put(HiveKeys.KEY_hive_country)
        jsonBody.put(HiveKeys.KEY_language)
        jsonBody.put(HiveKeys.KEY_mdn)
        jsonBody.put(HiveKeys.KEY_os_api_level)
        jsonBody.put(HiveKeys.KEY_osversion)
        jsonBody.put(HiveKeys.KEY_platform)
        jsonBody.put(HiveKeys.KEY_server_id)
        jsonBody.put(HiveKeys.KEY_timezone)
        jsonBody.put(HiveKeys.KEY_vendor_id)
        jsonBody.put(HiveKeys.KEY_zone)
    }

    class GetDidResponse(coreResponse: Response) : ActiveUser.ActiveUserResponse(coreResponse)

    lateinit var response: GetDidResponse

    /**
     * Selects the getDid URL on coreRequest, then leaves building to the parent.
     */
    override fun toCoreRequest(): Request {
        this.coreRequest.url = UrlManager.ActiveUser.getDid
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        this.response = GetDidResponse(coreResponse)
    }
}
