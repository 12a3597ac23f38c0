/*
 * Requests a profile from the userV2 path plus subPath and copies its fields into UserExResponse.
 * The constructor adds the cookies key to jsonBody before any request is built. Profile fields are
 * read only when error_code is 0; otherwise they keep their defaults.
 */
package com.galvivo.protocol.socialapi

import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

class UserEx() : SocialApi() {

    init {
        jsonBody.put(HiveKeys.KEY_cookies)
    }

    internal override fun toCoreRequest(): Request {
        // A slash is always inserted, so an empty subPath yields a URL that ends in a slash.
        coreRequest.url = UrlManager.SocialApi.userV2 + "/" + subPath
        return super.toCoreRequest()
    }

    internal override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = UserExResponse(coreResponse)
    }

    lateinit var response: UserExResponse
        private set
    class UserExResponse(coreResponse: Response) : SocialApi.SocialApiResponse(coreResponse) {
        var type: String = ""
        var uid: String = ""
        var id: String = ""
        var name: String = ""
        var country: String = ""
        var picture: String = ""
        var comment: String = ""
        var cached: Boolean = false
        var isTestAccount: Boolean = false

        /**
         * Missing fields stay as empty strings or false; is_test_account counts as true only when
         * it is exactly 1, so a value of 2 reads as false, unlike in UserMe.
         */
        init {
            if (isSuccess) {
                try {
                    type = contentJSONObject.optString("type")
                    uid = contentJSONObject.optString("uid")
                    id = contentJSONObject.optString("id")
                    name = contentJSONObject.optString("name")
                    country = contentJSONObject.optString("country")
                    picture = contentJSONObject.optString("picture")
                    comment = contentJSONObject.optString("comment")
                    cached = contentJSONObject.optBoolean("cached")
                    isTestAccount = (contentJSONObject.optInt("is_test_account") == 1)
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)

                    // parsing failed.
                    errorCode = -1
                    errorMsg = "[Exception] $e"
                }
            }
        }
    }

}
