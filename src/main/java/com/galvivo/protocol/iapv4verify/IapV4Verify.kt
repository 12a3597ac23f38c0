/*
 * Holds the request body and response parsing shared by purchase-verification calls. The init
 * block adds a common set of keys to jsonBody. Subclass init blocks run after it and add their own
 * keys. Each subclass sets coreRequest.url and then calls toCoreRequest here, which calls putCI,
 * writes jsonBody into the body bytes and hands off to ProtocolRequest. IapV4VerifyResponse reads
 * the result code and any popup data from contentJSONObject, and only does so when the core
 * response succeeded.
 */
package com.galvivo.protocol.iapv4verify

import androidx.annotation.Keep
import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.core.putCI
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.ProtocolResponse

@Keep
open class IapV4Verify : ProtocolRequest() {
    /**
     * The parent runs this block before any subclass init, so these keys are in jsonBody before
     * the subclass-specific keys are added.
     */
    init {
        jsonBody.apply {
            put(HiveKeys.KEY_market_id)
            put(HiveKeys.KEY_appid)
            put(HiveKeys.KEY_appversion)
            put(HiveKeys.KEY_did)
            put(HiveKeys.KEY_hive_country)
            put(HiveKeys.KEY_country)
            put(HiveKeys.KEY_language)
            put(HiveKeys.KEY_game_language)
            put(HiveKeys.KEY_vid)
            put(HiveKeys.KEY_uid)
            put(HiveKeys.KEY_vid_sessionkey)
            put(HiveKeys.KEY_uid_sessionkey)
            put(HiveKeys.KEY_server_id)
            put(HiveKeys.KEY_device_model)
            put(HiveKeys.KEY_os_version)
            put(HiveKeys.KEY_os_api_level)
            put(HiveKeys.KEY_sdk_version)
            put(HiveKeys.KEY_vid_type)
        }
    }

    /**
     * The body is built at this point, so every key must already be in jsonBody. Subclasses set
     * the URL first and then call this.
     */
    override fun toCoreRequest(): Request {
        jsonBody.putCI()
        coreRequest.body = jsonBody.toString().toByteArray()
        return super.toCoreRequest()
    }

    /**
     * Has no body here. Each subclass calls it and then builds its own response type from
     * coreResponse.
     */
    override fun toResponse(coreResponse: Response) {}

    /**
     * common attributes for response of IapV4Verify related protocol
     */
    open class IapV4VerifyResponse(coreResponse: Response) : ProtocolResponse(coreResponse) {
        /**
         * Stays -1 until a result is parsed. isSuccess is true only when this is 0, so any failed
         * or skipped parse reads as not successful.
         */
        var iapV4VerifyResult: Int = -1
        var iapV4VerifyResultMsg: String = ""

        var title: String = ""
        var message: String = ""
        var email: String = ""
        var mdn: String = ""
        var button: String = ""
        var buttonUrl: String = ""


        /**
         * falls back to 3 when the popup data has no btn_action
         */
        var buttonAction: Int = 0
        /**
         * Becomes true only when notice_msg_info is present and its fields are read without an
         * exception.
         */
        var isShowDialog: Boolean = false

        override val isSuccess: Boolean
            get() = iapV4VerifyResult == 0

        init {
            try {
                // If the transport failed, nothing is parsed: the result stays -1, the message
                // stays empty and isSuccess is false.
                if (coreResponse.isSuccess) {
                    // getInt throws when result is missing or not numeric. The outer catch then
                    // sets the result back to -1 and stores the exception text as the message.
                    iapV4VerifyResult = contentJSONObject.getInt("result")
                    iapV4VerifyResultMsg = contentJSONObject.optString("result_msg")

                    // The inner try means a bad popup object cannot undo a result code that has
                    // already been read. Only isShowDialog is cleared.
                    try {
                        contentJSONObject.optJSONObject("notice_msg_info")?.apply {
                            title = this.optString("title")
                            message = this.optString("message")
                            email = this.optString("email")
                            mdn = this.optString("phone_number")
                            button = this.optString("btn_text")
                            buttonAction = this.optInt("btn_action", 3)
                            buttonUrl = this.optString("btn_redirect_url")
                            isShowDialog = true
                        } ?: run {
                            isShowDialog = false
                        }
                    } catch (e: Exception) {
                        Logger.protocolLog("create Response Popup-data Exception: $e, \noriginal: \n$contentJSONObject", Logger.LogType.Warning)
                        isShowDialog = false
                    }
                }
            } catch (e: Exception) {
                Logger.protocolLog("$e", Logger.LogType.Warning)
                iapV4VerifyResult = -1
                iapV4VerifyResultMsg = "[Exception] $e"
            }
        }
    }

}
