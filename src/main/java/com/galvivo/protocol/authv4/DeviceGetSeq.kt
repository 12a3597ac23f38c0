/*
 * Builds the AuthV4 call that sends app, player and device-key fields to the deviceGetSeq endpoint
 * and parses the device's seq, OS, model and name from the reply. The init block fixes the body
 * keys, toCoreRequest points the request at the endpoint, and response exists only after
 * toResponse has run.
 */
package com.galvivo.protocol.authv4

import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager
import org.json.JSONObject

class DeviceGetSeq: AuthV4() {
    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_player_id)
        jsonBody.put(HiveKeys.KEY_device_key)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.deviceGetSeq
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = DeviceGetSeqResponse(coreResponse)
    }

    /**
     * Reading this before toResponse runs throws UninitializedPropertyAccessException, since a
     * lateinit property has no default.
     */
    lateinit var response: DeviceGetSeqResponse
        private set

    class DeviceGetSeqResponse(coreResponse: Response) : AuthV4Response(coreResponse) {
        var seq =""
        var os = ""
        var deviceModel = ""
        var deviceName = ""
        var data: JSONObject? = null
        init {
            if (isSuccess) {
                try {
                    // The fields stay empty strings unless the call succeeded and data is a JSON
                    // object.
                    data = contentJSONObject.optJSONObject("data")
                    data?.let {
                        seq = it.optString("seq")
                        os = it.optString("os")
                        deviceModel = it.optString("device_model")
                        // When device_name is missing, the value under the key spelled deivce_name
                        // is used; with neither key present the name stays empty.
                        deviceName = it.optString("device_name", it.optString("deivce_name"))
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
