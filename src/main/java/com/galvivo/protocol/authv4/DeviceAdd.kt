/*
 * Sends the AuthV4 device-add call and extracts the seq and device_key strings from the reply. The
 * endpoint URL is set on the shared coreRequest before the base class builds the request.
 * toResponse runs the base class on the raw reply, then fills the lateinit response with
 * DeviceAddResponse. The body carries seven keys, including signature and device_key.
 */
package com.galvivo.protocol.authv4

import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager
import org.json.JSONObject

class DeviceAdd : AuthV4() {
    lateinit var response: DeviceAddResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.deviceAdd
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = DeviceAddResponse(coreResponse)
    }
    class DeviceAddResponse : AuthV4Response {
        private var seq: String = ""
        private var deviceKey: String = ""
        private var data: JSONObject? = null

        /**
         * Fields are read only when isSuccess holds; otherwise seq and deviceKey stay "" and data
         * stays null. optString gives "" for a missing key, so an empty seq can mean either case.
         * An exception while parsing sets resultCode -1 and an "[Exception] ..." message.
         */
        constructor(coreResponse: Response) : super(coreResponse) {
            if (isSuccess) {
                try {
                    data = contentJSONObject.optJSONObject("data")
                    data?.let{
                        seq = it.optString("seq")
                        deviceKey = it.optString("device_key")
                    }
                } catch (e: Exception) {
                    Logger.protocolLog("$e", Logger.LogType.Warning)
                    resultCode = -1
                    resultMsg = "[Exception] $e"
                }
            }
        }

        fun getSeq(): String {
            return seq
        }

        fun setSeq(seq: String) {
            this.seq = seq
        }

        fun getDeviceKey(): String {
            return deviceKey
        }

        fun setDeviceKey(deviceKey: String) {
            this.deviceKey = deviceKey
        }

        fun getData(): JSONObject? {
            return data
        }

        fun setData(data: JSONObject?) {
            this.data = data
        }
    }

    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_player_id)
        jsonBody.put(HiveKeys.KEY_signature)
        jsonBody.put(HiveKeys.KEY_device_key)
        jsonBody.put(HiveKeys.KEY_os)
        jsonBody.put(HiveKeys.KEY_device_model)
        jsonBody.put(HiveKeys.KEY_device_name)
    }
}
