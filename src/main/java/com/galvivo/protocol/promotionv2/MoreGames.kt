/*
 * Fetches the exit dialog's texts and link through PromotionV2 and reads each into a plain string
 * field.
 */
package com.galvivo.protocol.promotionv2

import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

/** The exit dialog's texts and the "more games" page it links to. */
class MoreGames : PromotionV2() {
    lateinit var response: MoreGamesResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.PromotionV2.moreGames
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = MoreGamesResponse(coreResponse)
    }

    class MoreGamesResponse(coreResponse: Response) : PromotionV2Response(coreResponse) {
        /**
         * Every field is read even when resultCode is not 200. A missing key gives "" through
         * optString, so an empty label cannot be told apart from an absent one.
         */
        val labelTitle: String = contentJSONObject.optString("label_title")
        val labelMsg: String = contentJSONObject.optString("label_msg")
        val labelExit: String = contentJSONObject.optString("label_exit")
        val labelCancel: String = contentJSONObject.optString("label_cancel")
        val labelMoreGames: String = contentJSONObject.optString("label_more_games")
        val url: String = contentJSONObject.optString("url")
    }
}
