/*
 * Base for the promotion requests. Subclasses set the address, this toCoreRequest serializes
 * jsonBody as it stands, and PromotionV2Response reads the code that decides success.
 */
package com.galvivo.protocol.promotionv2

import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.ProtocolResponse

/**
 * The promotion family: a plain JSON body (user, game and promotion blocks, see
 * PromotionNetwork.setBasePostBody); the answer carries result_code (200 is success) and
 * result_message.
 */
open class PromotionV2 : ProtocolRequest() {
    override fun toCoreRequest(): Request {
        // Unlike ProfileApi, no putCI fields are added before serializing.
        coreRequest.body = jsonBody.toString().toByteArray()
        return super.toCoreRequest()
    }

    open class PromotionV2Response(coreResponse: Response) : ProtocolResponse(coreResponse) {
        var resultCode = -1
        var resultMessage = ""

        /**
         * Success is 200 here, not 0 as in the profile and log families; for example, result_code
         * 0 counts as a failure.
         */
        override val isSuccess: Boolean
            get() = resultCode == 200

        init {
            // A body without an int result_code throws and ends as -1, with the exception text in
            // resultMessage.
            try {
                if (coreResponse.isSuccess) {
                    resultCode = contentJSONObject.getInt("result_code")
                    resultMessage = contentJSONObject.optString("result_message")
                }
            } catch (e: Exception) {
                Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                resultCode = -1
                resultMessage = "[Exception] $e"
            }
        }
    }
}
