/*
 * Fetches the player's invitation data through PromotionV2 and parses ua_data into
 * AppInvitationData.
 */
package com.galvivo.protocol.promotionv2

import com.galvivo.Promotion
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

/** The player's invitation links, QR code and invitation campaigns. */
class UaUser : PromotionV2() {
    lateinit var response: UaUserResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.PromotionV2.uaUser
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = UaUserResponse(coreResponse)
    }

    class UaUserResponse(coreResponse: Response) : PromotionV2Response(coreResponse) {
        /**
         * ua_data is passed as its JSON text, or "" when it is missing. Any exception from the
         * constructor gives null, so callers need a null check.
         */
        val appInvitationData: Promotion.AppInvitationData? =
            runCatching { Promotion.AppInvitationData(contentJSONObject.optJSONObject("ua_data")?.toString().orEmpty()) }.getOrNull()
    }
}
