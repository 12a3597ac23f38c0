/*
 * Base for the push requests. Subclasses put their fields into jsonBody in init and set the URL,
 * then this class serializes the body. Each subclass builds its own PushResponse, whose errno
 * decides success.
 */
package com.galvivo.protocol.push

import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.putCI
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.ProtocolResponse

internal open class Push : ProtocolRequest() {

    override fun toCoreRequest(): Request {
        // The body is serialized here as UTF-8, so puts made after this call are not sent.
        jsonBody.putCI()
        coreRequest.body = jsonBody.toString().toByteArray()
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        // subclasses create the concrete response
    }

    open class PushResponse(coreResponse: Response) : ProtocolResponse(coreResponse) {

        /**
         * The -1 default keeps isSuccess false when the transport fails.
         */
        var errno = -1
        var error = ""

        override val isSuccess: Boolean
            get() = errno == 0

        init {
            try {
                if (coreResponse.isSuccess) {
                    this.errno = contentJSONObject.getInt("errno")
                    this.error = contentJSONObject.optString("error")
                }
            } catch (e: Exception) {
                Logger.protocolLog(e.toString(), Logger.LogType.Warning)

                this.errno = -1
                this.error = "[Exception] " + e
            }
        }
    }
}
