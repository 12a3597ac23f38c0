/*
 * Asks the adult-confirmation service through ActiveUser. The constructor fills jsonBody, and
 * toCoreRequest sets the check address on the shared coreRequest before handing over to the
 * parent. toResponse lets the parent read the answer first, then wraps it in AdultCheckResponse.
 */
package com.galvivo.protocol.adultconfirm

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager
import com.galvivo.protocol.activeuser.ActiveUser

/**
 * Asks whether the player must confirm being an adult: result "Y" comes with the confirmation
 * page (auth_url).
 */
class AdultCheck : ActiveUser() {
    init {
        // Each key goes to the core put helper, which receives only the key and chooses the value
        // it stores.
        listOf(HiveKeys.KEY_api, HiveKeys.KEY_appid, HiveKeys.KEY_appversion, HiveKeys.KEY_app_version_display,
            HiveKeys.KEY_did, HiveKeys.KEY_country, HiveKeys.KEY_vid, HiveKeys.KEY_uid, HiveKeys.KEY_vid_sessionkey,
            HiveKeys.KEY_uid_sessionkey, HiveKeys.KEY_world).forEach { jsonBody.put(it) }
    }

    /**
     * Only toResponse sets this; reading it before an answer arrives throws, as with any unset
     * lateinit.
     */
    lateinit var response: AdultCheckResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AdultConfirm.adultCheck
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = AdultCheckResponse(coreResponse)
    }

    class AdultCheckResponse(coreResponse: Response) : ActiveUserResponse(coreResponse) {
        /**
         * optString gives "" for a missing key and ifEmpty maps that to null, so absent and empty
         * results both read as null.
         */
        val adultConfirmResult: String? = contentJSONObject.optString("result").ifEmpty { null }
        val adultConfirmResultMsg: String? = contentJSONObject.optString("result_msg").ifEmpty { null }
    }
}
