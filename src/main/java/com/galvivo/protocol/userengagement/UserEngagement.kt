package com.galvivo.protocol.userengagement

import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.putCI
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.ProtocolResponse

open class UserEngagement : ProtocolRequest() {

    override fun toCoreRequest(): Request {
        // Adds the common fields to the body first, so they are part of the serialized bytes sent
        // below.
        super.jsonBody!!.putCI()
        super.coreRequest.body = super.jsonBody!!.toString().toByteArray()
        return super.toCoreRequest()
    }


    override fun toResponse(coreResponse: Response) {
    }

    /**
     * HiveServer 의 Response 중 json 형식의 응답을 처리하기 위한 Response 객체
     *
     * 응답 데이터를 JSONObject 형태로 가지며,
     * 해당 json 에서 성공 여부를 판단할 code 와 msg 를 추출한다.
     *
     */

    open class UserEngagementResponse(coreResponse: Response) : ProtocolResponse(coreResponse) {
        //Response에서 받은 code
        var code: Int = 501
        //Response에서 받은 message
        var msg: String = ""

        /**
         * Unlike the timezone response, the try wraps the transport check, so any exception while
         * reading the body leaves code at 501.
         */
        init {
            try {
                if (coreResponse.isSuccess) {
                    this.code = this.contentJSONObject!!.getInt("code")
                    this.msg = this.contentJSONObject!!.optString("msg")
                }
            } catch (e: Exception) {
                Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                this.code = 501
                this.msg = "[Exception] $e"
            }
        }

        override val isSuccess: Boolean get() {
            // Only code 100 counts as success; the 501 default marks a transport or parse failure.
            return this.code == 100
        }
    }
}
