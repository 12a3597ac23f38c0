/*
 * Requests banners through PromotionV2, which serializes the body unchanged. The answer's banner
 * array is turned into PromotionBanner objects.
 */
package com.galvivo.protocol.promotionv2

import com.galvivo.Promotion
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

/** The banners of one campaign and banner type, for the game's own banner UI. */
class Banner : PromotionV2() {
    lateinit var response: BannerResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.PromotionV2.banner
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = BannerResponse(coreResponse)
    }

    class BannerResponse(coreResponse: Response) : PromotionV2Response(coreResponse) {
        /**
         * Filled whatever the resultCode. A missing array gives an empty list, and entries that
         * are not objects are skipped; for example, [{…}, 5, {…}] yields two banners.
         */
        val bannerList: ArrayList<Promotion.PromotionBanner> = ArrayList<Promotion.PromotionBanner>().also { list ->
            contentJSONObject.optJSONArray("banner")?.let { array ->
                for (i in 0 until array.length()) array.optJSONObject(i)?.let { list.add(Promotion.PromotionBanner(it)) }
            }
        }
    }
}
