/*
 * Requests the number of messages from the social-friend endpoint and reads it from the reply. The
 * URL is set here and the body is built by SocialFriendApi. The response property exists only
 * after toResponse runs.
 */
package com.galvivo.protocol.socialfriendapi

import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

class MessageNotiCount() : SocialFriendApi() {

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialFriendApi.messageNotiCount
        return super.toCoreRequest()
    }

    lateinit var response: MessageNotiCountResponse
        private set

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)

        response = MessageNotiCountResponse(coreResponse)
    }

    class MessageNotiCountResponse(coreResponse: Response) : SocialFriendApiResponse(coreResponse) {

        var messageCount: Int = 0

        init {
            // This isSuccess is the overridden errorCode == 0 check, which uses the errorCode the
            // parent init has already set.
            if(isSuccess){
                try {
                    // A missing "data" object or a missing "messages_count" both give 0, so a
                    // reply of {"error_code":0} yields messageCount 0.
                    messageCount = contentJSONObject.optJSONObject("data")?.optInt("messages_count") ?: 0
                }
                catch (exception: Exception){
                    Logger.protocolLog("$exception", Logger.LogType.Warning)
                    errorCode      = -1
                    errorMsg       = "[Exception] $exception"
                }
            }
        }
    }
}
