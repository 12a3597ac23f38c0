package com.galvivo.protocol.timezone

import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.ProtocolResponse

open class TimeZone : ProtocolRequest() {

    override fun toCoreRequest(): Request {
        // jsonBody must be set before this call, or the non-null assertion throws; the body is
        // sent as the UTF-8 bytes of the JSON text.
        super.coreRequest.body = jsonBody!!.toString().toByteArray()

        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
    }


    /**
     * HiveServer 의 Response 중 json 형식의 응답을 처리하기 위한 Response 객체
     *
     * 응답 데이터를 JSONObject 형태로 가지며, 해당 json 에서 성공 여부를 판단할 resultCode 와 resultMessage 를 추출한다.
     *
     */
    open class ProvisionResponse(coreResponse: Response) : ProtocolResponse(coreResponse) {

        /**
         * Starts at -1 so a transport failure or missing result_code reads as not successful.
         */
        var resultCode: Int = -1

        var resultMessge: String = ""


        init {
            // Parsing is skipped when the transport failed, leaving resultCode at -1.
            if (coreResponse.isSuccess) {
                try {
                    // getInt throws when result_code is missing, which the catch turns into a
                    // failure instead of a default of 0.
                    resultCode = this.contentJSONObject!!.getInt("result_code")
                    resultMessge = this.contentJSONObject!!.optString("result_message")
                }
                catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    resultCode = -1
                    resultMessge = "[Exception] $e"
                }
            }
        }

        override val isSuccess: Boolean get() {
            // Only 0 means success; every other value, including the -1 default, is a failure.
            return resultCode == 0
        }
    }
}
