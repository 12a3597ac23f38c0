/*
 * Shared base for the profile requests. Subclasses fill jsonBody and set the address, then this
 * toCoreRequest adds the putCI fields and writes the body. ProfileApiResponse turns result_code
 * into isSuccess.
 */
package com.galvivo.protocol.profileapi

import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.putCI
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.ProtocolResponse

/**
 * The player profile family (profile names and pictures): a plain JSON body; the answer carries
 * result_code (0 is success) and result_msg.
 */
open class ProfileApi : ProtocolRequest() {
    override fun toCoreRequest(): Request {
        // putCI must run before toString, or its fields would be missing from the bytes sent.
        jsonBody.putCI()
        coreRequest.body = jsonBody.toString().toByteArray()
        return super.toCoreRequest()
    }

    open class ProfileApiResponse(coreResponse: Response) : ProtocolResponse(coreResponse) {
        var resultCode = -1
        var resultMsg = ""

        override val isSuccess: Boolean
            get() = resultCode == 0

        /**
         * A transport failure leaves -1 and "". A body without an int result_code throws and ends
         * as -1 with "[Exception] " followed by the exception text.
         */
        init {
            try {
                if (coreResponse.isSuccess) {
                    resultCode = contentJSONObject.getInt("result_code")
                    resultMsg = contentJSONObject.optString("result_msg")
                }
            } catch (e: Exception) {
                Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                resultCode = -1
                resultMsg = "[Exception] $e"
            }
        }
    }
}
