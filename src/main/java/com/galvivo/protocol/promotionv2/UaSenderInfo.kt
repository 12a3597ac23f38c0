/*
 * Asks through PromotionV2 who sent the invitation, and wraps result_status and sender_vid in an
 * AppInvitationSenderInfo.
 */
package com.galvivo.protocol.promotionv2

import com.galvivo.Promotion
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

/** Who invited this player (the sender's VID), when the game was installed through an invitation. */
class UaSenderInfo : PromotionV2() {
    lateinit var response: UaSenderInfoResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.PromotionV2.uaSenderInfo
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = UaSenderInfoResponse(coreResponse)
    }

    class UaSenderInfoResponse(coreResponse: Response) : PromotionV2Response(coreResponse) {
        /**
         * A getter, so each read builds a new object from the answer. A missing result_status
         * gives -1 and a missing sender_vid gives "".
         */
        val appInvitationSenderInfo: Promotion.AppInvitationSenderInfo
            get() = Promotion.AppInvitationSenderInfo(contentJSONObject.optInt("result_status", -1), contentJSONObject.optString("sender_vid"))
    }
}
