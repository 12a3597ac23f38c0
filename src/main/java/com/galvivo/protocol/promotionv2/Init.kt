package com.galvivo.protocol.promotionv2

import com.galvivo.promotion.PromotionNetwork
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

/** The promotion pages to show for one web view type (type_webview, content_key, forced), in order. */
class Init : PromotionV2() {
    lateinit var response: InitResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.PromotionV2.init
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = InitResponse(coreResponse)
    }

    class InitResponse(coreResponse: Response) : PromotionV2Response(coreResponse) {
        /** One entry per page, as the views read them. */
        internal val webViewInfoList: ArrayList<PromotionNetwork.WebViewInfo> = ArrayList<PromotionNetwork.WebViewInfo>().also { list ->
            contentJSONObject.optJSONArray("webview")?.let { array ->
                for (i in 0 until array.length()) array.optJSONObject(i)?.let { list.add(PromotionNetwork.WebViewInfo(it)) }
            }
        }
    }
}
