/*
 * Sends the player's agreement to activeuser/agreement. The init lists the body's fields, and
 * toCoreRequest sets the URL before ActiveUser encodes the body. toResponse wraps the answer in
 * AgreementResponse, which callers read from response once request() has returned.
 */
package com.galvivo.protocol.activeuser

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

/**
 * Records the terms the player agreed to.
 */
class Agreement : ActiveUser() {
    init {
        jsonBody.put(HiveKeys.KEY_api)
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_appversion)
        jsonBody.put(HiveKeys.KEY_app_version_display)
        jsonBody.put(HiveKeys.KEY_platform)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_country)
        jsonBody.put(HiveKeys.KEY_agreement)
        jsonBody.put(HiveKeys.KEY_agreement_ex)
        jsonBody.put(HiveKeys.KEY_vid)
    }

    /**
     * Assigned only in toResponse; reading it before an answer throws
     * UninitializedPropertyAccessException.
     */
    lateinit var response: AgreementResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.ActiveUser.agreement
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = AgreementResponse(coreResponse)
    }

    class AgreementResponse(coreResponse: Response) : ActiveUserResponse(coreResponse)
}
