package com.galvivo.protocol.promotionv2

import org.json.JSONArray
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

/** Which promotion entries (news, notice, custom views and boards) have something new. */
class Badge : PromotionV2() {
    lateinit var response: BadgeResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.PromotionV2.badge
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = BadgeResponse(coreResponse)
    }

    class BadgeResponse(coreResponse: Response) : PromotionV2Response(coreResponse) {
        /** Entries of "badge": target (news, notice, customview, customboard), content_key, type_badge. */
        val badgeList: JSONArray = contentJSONObject.optJSONArray("badge") ?: JSONArray()
    }
}
