/*
 * Sends the phone fields and signature that DeviceModifyUser sends, plus the device key, OS, model
 * and name, to the deviceSetUser endpoint. A successful reply yields a seq and a device key from
 * its data object. toResponse must run before response is read, since response is lateinit.
 */
package com.galvivo.protocol.authv4

import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager
import org.json.JSONObject

class DeviceSetUser() : AuthV4() {
    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_player_id)
        jsonBody.put(HiveKeys.KEY_phone_number)
        jsonBody.put(HiveKeys.KEY_phone_code)
        jsonBody.put(HiveKeys.KEY_signature)
        jsonBody.put(HiveKeys.KEY_device_key)
        jsonBody.put(HiveKeys.KEY_os)
        jsonBody.put(HiveKeys.KEY_device_model)
        jsonBody.put(HiveKeys.KEY_device_name)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.deviceSetUser
        return super.toCoreRequest()
    }

    /**
     * The base handling runs first, then the typed response is built from the same core Response.
     */
    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = DeviceSetUserResponse(coreResponse)
    }

    lateinit var response: DeviceSetUserResponse
        private set

    class DeviceSetUserResponse(coreResponse: Response) : AuthV4Response(coreResponse) {
        var seq = ""
        var deviceKey = ""
        var data: JSONObject? = null
        init {
            if (isSuccess) {
                try {
                    data = contentJSONObject.optJSONObject("data")
                    data?.let {
                        seq = it.optString("seq")
                        // optString returns an empty string for a missing key, so a successful
                        // reply without device_key leaves deviceKey empty.
                        deviceKey = it.optString("device_key")
                    }
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    resultCode = -1
                    resultMsg = "[Exception] $e"
                }
            }
        }
    }
}
