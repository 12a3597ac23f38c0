/*
 * Sends the AuthV4 device-get call for a player and parses the reply into the player id, the phone
 * code and number, and a device array. The body holds only appid and player id. toCoreRequest sets
 * the deviceGet URL before the base class builds the request. toResponse lets the base class
 * process the reply, then builds DeviceGetResponse into the lateinit response property, which
 * throws if read before that.
 */
package com.galvivo.protocol.authv4

import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager
import org.json.JSONArray
import org.json.JSONObject

class DeviceGet : AuthV4() {
    lateinit var response: DeviceGetResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.deviceGet
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = DeviceGetResponse(coreResponse)
    }
    class DeviceGetResponse : AuthV4Response {
        private var phoneCode: String = ""
        private var phoneNumber: String = ""
        private var playerId: Long = 0
        private var device: JSONArray? = null
        private var data: JSONObject? = null

        /**
         * Parsing happens only when isSuccess holds. Within data, a missing player_id gives 0 and
         * missing phone fields give "". A missing or non-array device gives null, so getDevice
         * must be null-checked even on success. Any exception sets resultCode -1 with an
         * "[Exception] ..." message.
         */
        constructor(coreResponse: Response) : super(coreResponse) {
            if (isSuccess) {
                try {
                    data = contentJSONObject.optJSONObject("data")
                    data?.let {
                        playerId = it.optLong("player_id")
                        phoneCode = it.optString("phone_code")
                        phoneNumber = it.optString("phone_number")
                        device = it.optJSONArray("device")
                    }
                } catch (e: Exception) {
                    Logger.protocolLog("$e", Logger.LogType.Warning)
                    resultCode = -1
                    resultMsg = "[Exception] $e"
                }
            }
        }

        fun getPlayerId(): Long {
            return playerId
        }

        fun setPlayerId(playerId: Long) {
            this.playerId = playerId
        }

        fun getPhoneCode(): String {
            return phoneCode
        }

        fun setPhoneCode(phoneCode: String) {
            this.phoneCode = phoneCode
        }

        fun getPhoneNumber(): String {
            return phoneNumber
        }

        fun setPhoneNumber(phoneNumber: String) {
            this.phoneNumber = phoneNumber
        }

        fun getDevice(): JSONArray? {
            return device
        }

        fun setDevice(device: JSONArray?) {
            this.device = device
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
    }
}
