/*
 * Base for social-friend requests. toCoreRequest adds the putCI fields to jsonBody and sends it as
 * UTF-8 JSON text with a JSON Accept header, after subclasses set the URL. The response type turns
 * the reply's error_code into the success flag that subclasses check before parsing.
 */
package com.galvivo.protocol.socialfriendapi

import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.putCI
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.ProtocolResponse

open class SocialFriendApi() : ProtocolRequest() {

    override fun toCoreRequest(): Request {
        jsonBody.putCI()
        coreRequest.header.put("Accept",         Request.ContentType.JSON.value)
        coreRequest.contentType = Request.ContentType.TEXT_PLAIN
        coreRequest.body        = jsonBody.toString().toByteArray(charset = Charsets.UTF_8)

        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) { }

    open class SocialFriendApiResponse(coreResponse: Response) : ProtocolResponse(coreResponse) {

        var errorCode: Int = -1
        var errorMsg : String = ""

        init {
            try {
                if(coreResponse.isSuccess) {
                    // coreResponse.isSuccess is the transport result. A missing or non-numeric
                    // error_code makes getInt throw, and the catch keeps errorCode at -1.
                    errorCode = contentJSONObject.getInt("error_code")
                    errorMsg  = contentJSONObject.optString("error_msg" )
                }
            }
            catch (exception: Exception){
                Logger.protocolLog("$exception", Logger.LogType.Warning)
                errorCode      = -1
                errorMsg       = "[Exception] $exception"
            }
        }

        /**
         * Only error_code 0 counts as success, so a failed transport, which leaves errorCode at
         * -1, also reports false.
         */
        override val isSuccess: Boolean get() {
            return errorCode == 0
        }
    }
}
