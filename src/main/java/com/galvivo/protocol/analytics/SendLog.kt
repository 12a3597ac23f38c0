/*
 * Sends analytics logs. The constructor puts KEY_data into jsonBody. toCoreRequest sets the
 * address, adds the putCI fields and serializes the body into the request bytes. The answer is
 * read only for result_code.
 */
package com.galvivo.protocol.analytics

import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.core.putCI
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.ProtocolResponse
import com.galvivo.protocol.UrlManager

/**
 * Sends queued analytics logs (KEY_data: an array of log objects) as plain JSON; the answer carries
 * result_code (0 is success).
 */
class SendLog : ProtocolRequest() {
    init {
        jsonBody.put(HiveKeys.KEY_data)
    }

    lateinit var response: SendLogResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.Analytics.sendLog
        // putCI runs before toString, so whatever it adds is part of the bytes sent.
        jsonBody.putCI()
        coreRequest.body = jsonBody.toString().toByteArray()
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        // Only SendLogResponse is built here; the parent's toResponse is not called.
        response = SendLogResponse(coreResponse)
    }

    class SendLogResponse(coreResponse: Response) : ProtocolResponse(coreResponse) {
        /**
         * Stays -1 when the transport failed or result_code could not be read as an int; for
         * example, a body without result_code throws, is logged, and leaves isSuccess false.
         */
        var resultCode = -1

        override val isSuccess: Boolean
            get() = resultCode == 0

        init {
            try {
                if (coreResponse.isSuccess) resultCode = contentJSONObject.getInt("result_code")
            } catch (e: Exception) {
                Logger.protocolLog(e.toString(), Logger.LogType.Warning)
            }
        }
    }
}
