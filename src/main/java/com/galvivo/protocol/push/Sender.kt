/*
 * Sends the appid to the push sender endpoint and reads a sender string from the reply. The string
 * stays empty unless the base response reports errno 0.
 */
package com.galvivo.protocol.push

import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

internal class Sender : Push() {

    /**
     * Lateinit, so read it only after toResponse.
     */
    lateinit var response: SenderResponse
        private set

    init {
        jsonBody.put(HiveKeys.KEY_appid)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.Push.sender
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = SenderResponse(coreResponse)
    }

    internal class SenderResponse(coreResponse: Response) : PushResponse(coreResponse) {

        var sender = ""

        init {
            // If reading sender throws, errno is set to -1, so isSuccess turns false even though
            // the server sent 0.
            if (this.isSuccess) {
                try {
                    this.sender = contentJSONObject.getString("sender")
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)

                    this.errno = -1
                    this.error = "[Exception] " + e
                }
            }
        }
    }
}
