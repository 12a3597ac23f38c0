package com.galvivo.protocol.activeuser

import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.putCI
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.ProtocolResponse

/**
 * The active-user family (device, agreement, session and notice requests of the v1 account flow):
 * a plain JSON body; the answer carries errno (0 is success) and error.
 */
open class ActiveUser : ProtocolRequest() {
    override fun toCoreRequest(): Request {
        jsonBody.putCI()
        coreRequest.body = jsonBody.toString().toByteArray()
        return super.toCoreRequest()
    }

    open class ActiveUserResponse(coreResponse: Response) : ProtocolResponse(coreResponse) {
        var errno = -1
        var error = ""

        override val isSuccess: Boolean
            get() = errno == 0

        init {
            try {
                if (coreResponse.isSuccess) {
                    errno = contentJSONObject.getInt("errno")
                    error = contentJSONObject.optString("error")
                }
            } catch (e: Exception) {
                Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                errno = -1
                error = "[Exception] $e"
            }
        }
    }
}
