/*
 * Sends a social-friend message-write request whose JSON body carries uid, text, picture,
 * thumbnail, push and invite keys. Once toResponse is called, it parses the returned uid, fbid and
 * push and invite results.
 */
package com.galvivo.protocol.socialfriendapi

import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

class MessageWrite() : SocialFriendApi() {

    /**
     * The keys go in at construction, so they are already in jsonBody when
     * SocialFriendApi.toCoreRequest serialises it.
     */
    init {
        jsonBody.put(HiveKeys.KEY_uid                    )
        jsonBody.put(HiveKeys.KEY_text                   )
        jsonBody.put(HiveKeys.KEY_picture                )
        jsonBody.put(HiveKeys.KEY_thumbnail              )
        jsonBody.put(HiveKeys.KEY_push                   )
        jsonBody.put(HiveKeys.KEY_invite                 )
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialFriendApi.messageWrite
        return super.toCoreRequest()
    }

    /**
     * Because this is lateinit, reading it before toResponse has run throws.
     */
    lateinit var response: MessageWriteResponse
        private set

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)

        response = MessageWriteResponse(coreResponse)
    }

    class MessageWriteResponse(coreResponse: Response) : SocialFriendApiResponse(coreResponse) {

        var uid         : String  = ""
        var fbid        : String  = ""
        var pushResult  : Boolean = false
        var inviteResult: Boolean = false

        init {
            // Fields are read only when error_code was 0. Otherwise they keep their defaults of
            // empty strings and false.
            if(isSuccess) {
                try {
                    // For a missing key, optString gives an empty string and optBoolean gives
                    // false, so a reply without push_result reports pushResult false.
                    uid          = contentJSONObject.optString ("uid"          )
                    fbid         = contentJSONObject.optString ("fbid"         )
                    pushResult   = contentJSONObject.optBoolean("push_result"  )
                    inviteResult = contentJSONObject.optBoolean("invite_result")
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
