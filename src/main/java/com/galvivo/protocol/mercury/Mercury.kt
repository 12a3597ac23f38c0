/*
 * Base for Mercury requests and replies. Unlike Membership, toCoreRequest sends the JSON body as
 * plain bytes, with no timestamp, signature or encryption. Replies are parsed in constructors, and
 * each response class reads its status fields only when the transport response succeeded.
 */
package com.galvivo.protocol.mercury

import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.putCI
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.ProtocolResponse

open class Mercury : ProtocolRequest() {
    override fun toCoreRequest(): Request {

        // code body
        jsonBody.putCI()

        coreRequest.body = jsonBody.toString().toByteArray()

        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {}

    open class MercuryResponse(coreResponse: Response) :
        ProtocolResponse(coreResponse) {

        /**
         * Stays -1 when the transport failed or the field could not be read, so isSuccess is false
         * in both cases.
         */
        var error: Int = -1
        var errormsg: String? = null

        override val isSuccess: Boolean
            get() = error == 0

        init {
            try {
                if (coreResponse.isSuccess) {
                    // getInt throws if "error" is missing or not numeric; the catch resets error
                    // to -1 and keeps the exception message.
                    error = contentJSONObject.getInt("error")
                    errormsg = contentJSONObject.optString("errormsg")
                }
            } catch (e: Exception) {
                Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                error = -1
                errormsg = "[Exception] ${e.message}"
            }
        }
    }

    open class PromotionV1Response(coreResponse: Response) :
        ProtocolResponse(coreResponse) {

        var result_code: Int = -1
        var result_message: String? = null

        /**
         * Success here means result_code 200, not 0 as in MercuryResponse.
         */
        override val isSuccess: Boolean
            get() = result_code == 200

        init {
            try {
                if (coreResponse.isSuccess) {
                    result_code = contentJSONObject.getInt("result_code")
                    result_message = contentJSONObject.optString("result_message")
                }
            } catch (e: Exception) {
                Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                result_code = -1
                result_message = "[Exception] ${e.message}"
            }
        }
    }
}
