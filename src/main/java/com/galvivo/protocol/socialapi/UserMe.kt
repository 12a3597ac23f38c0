/*
 * Requests the fixed userMe URL and copies the profile fields of its reply into UserMeResponse.
 * Fields are read only when the base response reports error_code 0; otherwise they keep their
 * empty defaults.
 */
package com.galvivo.protocol.socialapi

import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

class UserMe() : SocialApi() {
    internal override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialApi.userMe
        return super.toCoreRequest()
    }

    internal override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = UserMeResponse(coreResponse)
    }

    /**
     * Assigned only in toResponse, so reading it before that runs throws.
     */
    lateinit var response: UserMeResponse
        private set
    class UserMeResponse(coreResponse: Response) : SocialApi.SocialApiResponse(coreResponse) {
        var uid: String = ""
        var id: String = ""
        var name: String = ""
        var email: String = ""
        var fbid: String = ""
        var picture: String = ""
        var country: String = ""
        var birthday: String = ""
        var gender: String = ""
        var comment: String = ""
        var isTestAccount: Boolean = false
        var cached: Boolean = false

        init {
            if (isSuccess) {
                try {
                    // optString returns an empty string for any absent key, so a reply with
                    // missing fields still parses without error.
                    uid = contentJSONObject.optString("uid")
                    id = contentJSONObject.optString("id")
                    name = contentJSONObject.optString("name")
                    email = contentJSONObject.optString("email")
                    fbid = contentJSONObject.optString("fbid")
                    picture = contentJSONObject.optString("picture")
                    country = contentJSONObject.optString("country")
                    birthday = contentJSONObject.optString("birthday")
                    gender = contentJSONObject.optString("gender")
                    comment = contentJSONObject.optString("comment")
                    // Any nonzero is_test_account counts as true; for example, 2 gives true, while
                    // a missing key gives 0 and therefore false.
                    isTestAccount = contentJSONObject.optInt("is_test_account") != 0
                    cached = contentJSONObject.optBoolean("cached")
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
